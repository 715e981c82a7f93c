/*
 * Wraps a Salesforce enterprise API Attachment and passes its name, id and body through to the
 * wrapped object.
 */
package com.jalrivio.ruskin.data.database;

import com.sforce.soap.enterprise.sobject.Attachment;

public class SFAttachment
{
    private final Attachment attachment;

    /**
     * Starts with a new, empty Attachment, so the setters below have an object to write into.
     */
    public SFAttachment()
    {
        this.attachment = new Attachment();
    }

    public SFAttachment( Attachment attachment )
    {
        this.attachment = attachment;
    }

    public Attachment getAttachment()
    {
        return this.attachment;
    }

    public byte[] getBody()
    {
        return this.attachment.getBody();
    }

    public String getId()
    {
        return this.attachment.getId();
    }

    public String getName()
    {
        return this.attachment.getName();
    }

    public void setBody( byte[] body )
    {
        // The setters skip the write when the wrapped attachment is null, for example after the
        // second constructor was given null.
        if( this.attachment != null )
        {
            this.attachment.setBody( body );
        }
    }

    public void setName( String name )
    {
        if( this.attachment != null )
        {
            this.attachment.setName( name );
        }
    }
}
