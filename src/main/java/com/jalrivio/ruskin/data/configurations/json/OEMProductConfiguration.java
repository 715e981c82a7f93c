/*
 * Renders a product configuration, read as Jackson JSON trees from a ConfigurationFile, into a PDF
 * returned as a byte array. getBytes writes into an in-memory buffer through populateDocument,
 * which adds a footer, logo, title and description, then a channel table, then for loggers a
 * two-column block of capability, default-setting and sampling tables, and finally a recursive
 * mechanical table when mechanical data exists. Each section is a PdfPTable built by a static
 * helper from nodes of the configuration, deployment or mechanical trees, and many helpers read
 * required fields with no null checks. When the file is not released, the finished PDF is read
 * back and stamped with a draft watermark under every page.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * All rendering is done by static helpers, and getBytes is the only public entry point; nothing
 * here keeps state between calls apart from the shared constant fonts.
 */
public class OEMProductConfiguration
{
   
   /** Logger for this class */
   private static final Logger LOG = Logger.getLogger( OEMProductConfiguration.class );
   
   /** The title of the PDF */
   private static final String TITLE = "Product configuration";
   
   /** The max page width in percent  */
   private static final int MAX_PAGE_WIDTH = 90;
         
   /** Static table contents */
   private static final String HIDDEN_TEXT_PREFIX = "**";
   /**
    * Compared case-insensitively against each "permission" text by writePermission and
    * writeSamplingModeSpeed, so "allowed" and "ALLOWED" both count as permitted.
    */
   private static final String FACTORY_ALLOW = "Allowed";
   
   /** Main sections */
   private static final String CHANNEL_TITLE = "Channels";
   /**
    * Header of the last column of both channel table layouts, filled by addModuleFirmwareVersion.
    */
   private static final String FIRMWARE_TITLE = "Fw";
   /**
    * Header of the first column in the layout without labels; the labelled layout leaves that
    * header blank although its rows still begin with the index.
    */
   private static final String INDEX_TITLE = "Index";
   private static final String KEY_TITLE = "Key";
   /**
    * Used only by the labelled layout, whose extra column is what separates its six columns from
    * the other layout's five.
    */
   private static final String LABEL_TITLE = "Label";
   private static final String NAME_TITLE = "Name";
   private static final String STATUS_TITLE = "Status";
   /**
    * Heading of the two-column settings table inside the factory default setup block.
    */
   private static final String SETTINGS_TITLE = "Settings";

   /** Fonts used in the document */
   private static final Font HELVETICA_10_NORMAL = new Font( Font.HELVETICA, 10, Font.NORMAL  );
   /**
    * Bold 10 pt is used for column headers, sub-table headings and the description block.
    */
   private static final Font HELVETICA_10_BOLD = new Font( Font.HELVETICA, 10, Font.BOLD  );
   /**
    * 14 pt bold marks the top-level section headings (channels, configuration, factory default
    * setup, mechanical).
    */
   private static final Font HELVETICA_14_BOLD = new Font( Font.HELVETICA, 14, Font.BOLD );
   /**
    * Used only for the centred document title.
    */
   private static final Font HELVETICA_20_BOLD = new Font( Font.HELVETICA, 20, Font.BOLD );
   
   PdfWriter docWriter;
      
   /**
    * This method creates the PDF byte content for the specified product configuration
    * @param configuration the configuration file to render
    * @return byte content of the PDF document
    */
   public static byte[] getBytes( final ConfigurationFile configuration )
   {      
      /**
       * Creates the document and pdf writer.
       */
      Document document = new Document( PageSize.getRectangle( RuntimeOptions.getFacilityDocumentSize() ), 30, 30, 30, 30 );
      // The whole PDF is buffered in memory; its bytes are read only after the document is closed,
      // because closing is what finishes the PDF.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try 
      {
         // Binding the writer to the buffer must come before populateDocument, which opens the
         // document and starts adding content.
         PdfWriter.getInstance( document, baos );
         // Builds every section in order; any layout or image-loading failure ends it early.
         populateDocument( document, configuration );
      } catch ( DocumentException | IOException e )
      {
         // Only the message is logged; the method goes on, closes the document and returns
         // whatever was written, which may be an incomplete PDF.
         LOG.error( e.getMessage() );
      }
      /**
       * Close the document.
       */
      document.close();
      
      // If the file was not yet released, add a draft watermark to the file
      if( !configuration.getFile().isReleased() )
      {
         // Unreleased files get a second pass that reads the finished PDF back and stamps it, so
         // the watermark sits under content already laid out.
         return addDraftWatermark( baos.toByteArray() );
      }
      else
      {
         // Released files are returned exactly as written, with no second pass.
         return baos.toByteArray();
      }     
   }
   
   /**
    * Called twice by createSettingsTable, once on the deployment root and once on its "settings"
    * child, so a configuration with altitude in both places shows two altitude rows.
    */
   private static void addAltitudeSetting( JsonNode deployment, PdfPTable table, Font labelFont )
   {
      if( deployment.has( "altitude" ) )
      {
         // Double.toString always prints a decimal part, so an altitude stored as 10 shows as
         // "10.0" and 12.5 shows as "12.5".
         addCellToSettingsTable( table, labelFont, "altitude", Double.toString( deployment.get( "altitude" ).asDouble() ) );
      }
   }
   
   private static void addAtmPressureSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "atmosphere" ) )
      {
         addCellToSettingsTable( table, labelFont, "atmosphere", Double.toString( settings.get( "atmosphere" ).asDouble() ) );
      }
   }
   
   private static void addAverageSoundSpeedSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "avgsoundspeed" ) )
      {
         addCellToSettingsTable( table, labelFont, "avgsoundspeed", Double.toString( settings.get( "avgsoundspeed" ).asDouble() ) );
      }
   }
   
   private static void addCastDetectionSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "castdetection" ) )
      {
         addCellToSettingsTable( table, labelFont, "castdetection", settings.get( "castdetection" ).asText() );
      }
   }
   
   /**
    * Each call fills exactly one row of a two-column table, label cell then value cell; in a table
    * with another column count the pair would wrap across rows.
    */
   private static void addCellToSettingsTable( PdfPTable table, Font labelFont, String label, String value )
   {
      table.addCell( new Phrase( label, labelFont ) );
      table.addCell( new Phrase( value, labelFont ) );
   }

   /**
    * Index numbers come from populateTableWithChannels and count only visible channels, so they
    * may skip over hidden entries' positions in the JSON array.
    */
   private static Phrase addChannelIndex( int index, Font labelFont )
   {
      return new Phrase( Integer.toString( index ), labelFont );
   }

   private static Phrase addChannelKey( L2ChannelKeyEnum channel, Font labelFont )
   {
      // Each channel row begins with index, key and name cells built by these helpers, matching
      // the first three column headers of both layouts.
      return new Phrase( channel.getKey(), labelFont );
   }

   private static Phrase addChannelName( L2ChannelKeyEnum channel, Font labelFont )
   {
      return new Phrase( channel.getFactoryChannelOptionName(), labelFont );
   }

   /**
    * The caller lowercases the status before passing it in, so "Enabled" shows as "enabled".
    */
   private static Phrase addChannelStatus( String status, Font labelFont )
   {
      return new Phrase( status, labelFont );
   }
   
   private static void addConductivitySetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "conductivity" ) )
      {
         addCellToSettingsTable( table, labelFont, "conductivity", Double.toString( settings.get( "conductivity" ).asDouble() ) );
      }
   }

   private static void addConfirmationSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "confirmation" ) )
      {
         // The "confirmation" value must be an object with a "state" child; if "state" is absent,
         // get returns null and the asText call throws a NullPointerException.
         addCellToSettingsTable( table, labelFont, "confirmation", settings.get( "confirmation" ).get( "state" ).asText() );
      }
   }
   
   private static void addDensitySetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "density" ) )
      {
         addCellToSettingsTable( table, labelFont, "density", Double.toString( settings.get( "density" ).asDouble() ) );
      }
   }
   
   /**
    * Takes finished PDF bytes and returns new bytes with the watermark image drawn beneath each
    * page; on any read, image or stamp failure it logs and returns the input unchanged, so callers
    * always get a usable array.
    */
   private static byte[] addDraftWatermark( final byte[] file )
   {
      try 
      {
         PdfReader reader = new PdfReader( file );
         
          //open a new ByteArrayOutputStream
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          
          // The image is loaded from this plugin's own bundle, so the call works only when the
          // bundle's Activator has been started.
          Bundle bundle = Activator.getDefault().getBundle();
          Path path = new Path( "icons/factory/certificate/watermark.png" );
          URL url = FileLocator.find( bundle, path, Collections.emptyMap() );
          
          Image watermark = Image.getInstance( url );
          // Absolute coordinates are in points from the page's lower-left corner; the image is
          // placed slightly left of the edge and 100 points up, then drawn at 90% of its natural
          // size.
          watermark.setAbsolutePosition(-10, 100);
          watermark.scalePercent(90); 
          
          // The stamper copies the read pages to the new buffer and lets extra content be layered
          // onto them.
          PdfStamper stamper = 
             new PdfStamper( reader, baos );
          
          // Add the image for each page
          for( int p = 1; p <= reader.getNumberOfPages(); p++ )
          {
             // Under-content is drawn behind the page's existing text and tables, so the watermark
             // never hides the configuration data; page numbers here start at 1, which is why the
             // loop runs from 1 through getNumberOfPages inclusive.
             PdfContentByte watermarkContent = stamper.getUnderContent( p );
             watermarkContent.addImage( watermark );
          }
          
          // Closing the stamper writes the stamped PDF into baos; reading the buffer before this
          // would give incomplete output.
          stamper.close();
          
          return baos.toByteArray();
      } catch( IOException | DocumentException e )
      {
         LOG.error( e.getMessage() );
      }
          
      // Reached only after an exception, returning the unstamped document rather than nothing.
      return file;
   }
   
   private static void addFetchPowerOffDelaySetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "fetchpoweroffdelay" ) )
      {
         // asInt truncates, so a stored 2.9 would print as "2"; non-numeric text gives 0.
         addCellToSettingsTable( table, labelFont, "fetchpoweroffdelay", Integer.toString( settings.get( "fetchpoweroffdelay" ).asInt() ) );
      }
   }
   
   private static void addInputTimeoutSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "inputtimeout" ) )
      {
         addCellToSettingsTable( table, labelFont, "inputtimeout", Integer.toString( settings.get( "inputtimeout" ).asInt() ) );
      }
   }
   
   /**
    * Builds the firmware cell for one channel row; a cell is returned in every case so the row
    * keeps its column count.
    */
   private static Phrase addModuleFirmwareVersion( L2ChannelKeyEnum key, JsonNode channel, Font labelFont )
   {
      L2ChannelType type = new L2ChannelType( key );
      // Derived channels never show a firmware version even if the JSON carries one.
      if( !type.isDerived() )
      {
         if( channel.has( "firmware" ) )
         {
            // Locale.ENGLISH fixes the separators: 1.05 prints as "1.050" and 1234.5 as
            // "1,234.500", whatever the machine's default locale.
            String fwString = String.format( Locale.ENGLISH, "%,.3f", channel.get( "firmware" ).asDouble() );
            return new Phrase( fwString, labelFont );
         }
      }
      
      // If derived or absent, just return an empty string
      return new Phrase( "", labelFont );
   }
   
   private static void addPressureSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "pressure" ) )
      {
         addCellToSettingsTable( table, labelFont, "pressure", Double.toString( settings.get( "pressure" ).asDouble() ) );
      }
   }
   
   private static void addPromptSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "prompt" ) )
      {
         // Like confirmation, "prompt" must be an object with a "state" child or the row throws a
         // NullPointerException.
         addCellToSettingsTable( table, labelFont, "prompt", settings.get( "prompt" ).get( "state" ).asText() );
      }
   }

   private static void addSalinitySetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "salinity" ) )
      {
         addCellToSettingsTable( table, labelFont, "salinity", Double.toString( settings.get( "salinity" ).asDouble() ) );
      }
   }
   
   private static void addSensorPowerOnSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "sensorpoweralwayson" ) )
      {
         addCellToSettingsTable( table, labelFont, "sensorpoweralwayson", settings.get( "sensorpoweralwayson" ).asText() );
      }
   }

   private static void addSpecificConductivitySetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "speccondtempco" ) )
      {
         addCellToSettingsTable( table, labelFont, "speccondtempco", Double.toString( settings.get( "speccondtempco" ).asDouble() ) );
      }
   }
   
   private static void addTemperatureSetting( JsonNode settings, PdfPTable table, Font labelFont )
   {
      if( settings.has( "temperature" ) )
      {
         addCellToSettingsTable( table, labelFont, "temperature", Double.toString( settings.get( "temperature" ).asDouble() ) );
      }
   }
   
   /**
    * Builds the single-column "Configuration" section stacked as calibration coefficients, a
    * spacer, supported sampling modes, another spacer and the capabilities list, all from the
    * configuration tree.
    */
   private static PdfPTable createCapabilitiesTable( JsonNode config )
   {
      float[] table_widths = { 1 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      
      // Default cells get a bottom border.
      // Each cell can set its own border if needed
      table.getDefaultCell().setBorder( Rectangle.BOTTOM );

      PdfPCell title0header = new PdfPCell( new Paragraph( "Configuration", HELVETICA_14_BOLD ) );
      title0header.setBorderWidth( 0 );
      title0header.setHorizontalAlignment( Element.ALIGN_LEFT );
      title0header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      title0header.setPaddingBottom( 5 );
      // Colspan equals the column count, here 1, so the heading fills the row; the same pattern is
      // used in every table so the heading spans whatever width array is in use.
      title0header.setColspan( table_widths.length );
      table.addCell( title0header );
      
      PdfPCell cell = new PdfPCell();
      cell.addElement( createCoefficientsTable( config ) );
      cell.setBorder( 0 );
      table.addCell( cell );
      
      // An empty, borderless cell acts as vertical spacing between sub-tables and is added twice.
      PdfPCell empty = new PdfPCell();
      empty.setBorder( 0 );
      table.addCell( empty );
      
      cell = new PdfPCell();
      cell.addElement( createSamplingModePermissionsTable( config ) );
      cell.setBorder( 0 );
      table.addCell( cell );         
      
      table.addCell( empty );
      
      cell = new PdfPCell();
      cell.addElement( createPermissionsTable( config ) );
      cell.setBorder( 0 );
      table.addCell( cell );
      
      return table;
   }
   
   /**
    * Chooses the channel table layout from the numeric "fwtype" in the configuration's "id" node;
    * "id" and "fwtype" are required, and a missing one throws a NullPointerException.
    */
   private static PdfPTable createChannelTable( final ConfigurationFile config ) 
   {
      JsonNode configurationNode = config.getConfiguration();
      JsonNode idNode = configurationNode.get( "id" );
      int fwtype = idNode.get( "fwtype" ).asInt();
      
      L2FirmwareType baseFw = L2FirmwareType.getFirmwareType( fwtype );
 
      // Generation 3 firmware gets the six-column layout with a label column; any other firmware
      // type gets the five-column layout.
      if (baseFw.isGeneration3())
      {
         return createChannelTableWithLabels( config );
      }
      else
      {
         return createChannelTableWithoutLabels( config );                 
      }
   }
   
   private static PdfPTable createChannelTableWithLabels( final ConfigurationFile config )
   {
      Font boldFont = HELVETICA_10_BOLD;
      Font labelFont = HELVETICA_10_NORMAL;
      
      // Relative widths summing to 5.0: the name column gets 2.0/5.0, or 40% of the table, and the
      // label column 32%.
      float[] channelWidths = { 0.2f, 0.4f, 2.0f, 1.6f, 0.4f, 0.4f };
      PdfPTable table = new PdfPTable( channelWidths );
      table.setWidthPercentage( 100 );
      table.getDefaultCell().setBorder( 0 );
      table.getDefaultCell().setBorderWidth( 0 );
      
      PdfPCell title0header = new PdfPCell( new Paragraph( CHANNEL_TITLE, HELVETICA_14_BOLD ) );
      title0header.setBorderWidth( 0 );
      title0header.setHorizontalAlignment( Element.ALIGN_LEFT );
      title0header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      title0header.setPaddingBottom( 5 );
      // Spanning all six columns keeps the "Channels" heading on a row of its own before the
      // column headers.
      title0header.setColspan( channelWidths.length );
      table.addCell( title0header );
      
      List<Paragraph> headerList = new ArrayList<Paragraph>();
      // Blank header over the index column; the rows still print the index there.
      headerList.add( new Paragraph( "", boldFont ) );
      headerList.add( new Paragraph( KEY_TITLE, boldFont ) );
      headerList.add( new Paragraph( NAME_TITLE, boldFont ) );
      headerList.add( new Paragraph( LABEL_TITLE, boldFont ) );
      headerList.add( new Paragraph( STATUS_TITLE, boldFont ) );
      headerList.add( new Paragraph( FIRMWARE_TITLE, boldFont ) );
      
      for( Paragraph phrase : headerList )
      {
         PdfPCell title = new PdfPCell( phrase );
         title.setBorderWidth( 0 );
         title.setHorizontalAlignment( Element.ALIGN_LEFT );
         title.setVerticalAlignment( Element.ALIGN_MIDDLE );
         title.setPaddingBottom( 2 );
         table.addCell( title );
      }
      
      // Fill the table with values
      boolean hasLabels = true;
      // The flag makes each row add a label cell, giving six cells per row to match the six
      // widths; a mismatch would shift every later cell into the wrong column.
      populateTableWithChannels( hasLabels, table, labelFont, config );

      return table;
   }

   private static PdfPTable createChannelTableWithoutLabels( final ConfigurationFile config )
   {
      Font boldFont = HELVETICA_10_BOLD;
      Font labelFont = HELVETICA_10_NORMAL;
      
      // Relative widths summing to 4.2, so the name column gets about 52% of the table.
      float[] channelWidths = { 0.4f, 0.5f, 2.2f, 0.5f, 0.6f };
      PdfPTable table = new PdfPTable( channelWidths );
      table.setWidthPercentage( 100 );
      table.getDefaultCell().setBorder( 0 );
      table.getDefaultCell().setBorderWidth( 0 );
      
      PdfPCell title0header = new PdfPCell( new Paragraph( CHANNEL_TITLE, HELVETICA_14_BOLD ) );
      title0header.setBorderWidth( 0 );
      title0header.setHorizontalAlignment( Element.ALIGN_LEFT );
      title0header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      title0header.setPaddingBottom( 5 );
      title0header.setColspan( channelWidths.length );
      table.addCell( title0header );
      
      List<Paragraph> headerList = new ArrayList<Paragraph>();
      headerList.add( new Paragraph( INDEX_TITLE, boldFont ) );
      headerList.add( new Paragraph( KEY_TITLE, boldFont ) );
      headerList.add( new Paragraph( NAME_TITLE, boldFont ) );
      headerList.add( new Paragraph( STATUS_TITLE, boldFont ) );
      headerList.add( new Paragraph( FIRMWARE_TITLE, boldFont ) );

      for( Paragraph phrase : headerList )
      {
         PdfPCell title = new PdfPCell( phrase );
         title.setBorderWidth( 0 );
         title.setHorizontalAlignment( Element.ALIGN_LEFT );
         title.setVerticalAlignment( Element.ALIGN_MIDDLE );
         title.setPaddingBottom( 2 );
         table.addCell( title );
      }
      // Fill the table with values
      boolean hasLabels = false;
      // Without labels each row adds five cells, matching the five widths above.
      populateTableWithChannels( hasLabels, table, labelFont, config );
      
      return table;
   }

   /**
    * Lists calibration coefficients for each channel whose "calibration" object has a "kOrigin"
    * field, as two-column name/value rows; the configuration must contain a "channel" array or the
    * loop throws a NullPointerException.
    */
   private static PdfPTable createCoefficientsTable( JsonNode config )
   {
      /**
       * Add calibration data
       */
      JsonNode configChannels = config.get( "channel" );
      
      // Tracks whether the "Calibration" heading was written, so it appears once, and not at all
      // when no channel qualifies; in that case the returned table has no cells.
      boolean calibrationTitle = false;
      float[] table_widths = { 1, 1 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      // Counts only calibrated channels, so numbering here can differ from the channel table: if
      // the first channel has no kOrigin and the second does, the second is shown as "channel 1".
      int index = 1;
      for( JsonNode configChannel : configChannels )
      {
         JsonNode calibration = configChannel.get( "calibration" );
         if( calibration != null && calibration.has( "kOrigin" ) )
         {
            /**
             * The calibration table header will be added once, before the
             * first channel that has a calibration with a kOrigin.
             */
            if( !calibrationTitle )
            {
               PdfPCell title1header = new PdfPCell( new Paragraph( "Calibration", HELVETICA_10_BOLD ) );
               title1header.setBorderWidth( 0 );
               title1header.setHorizontalAlignment( Element.ALIGN_LEFT );
               title1header.setVerticalAlignment( Element.ALIGN_MIDDLE );
               title1header.setPaddingBottom( 2 );
               title1header.setColspan( table_widths.length );
               table.addCell( title1header );
               
               calibrationTitle = true;
            }
            
            table.addCell( new Phrase( "channel", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( Integer.toString( index ), HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( "kOrigin", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( calibration.get( "kOrigin" ).asText(), HELVETICA_10_NORMAL ) );
                  
            // Fields are visited in the order they appear in the JSON object, so the coefficient
            // rows keep the file's order.
            Iterator<Map.Entry<String, JsonNode>> entrys = calibration.fields();
            
            while( entrys.hasNext() )
            {
               Map.Entry<String, JsonNode> entry = entrys.next();
               String key = entry.getKey();
               
               /** Find the c and x coefficients */
               if( key.startsWith( "c" ) || key.startsWith( "x" ) )
               {
                  table.addCell( new Phrase( key, HELVETICA_10_NORMAL ) );
                  table.addCell( new Phrase( entry.getValue().asText(), HELVETICA_10_NORMAL ) );
               }
            }
            ++index;
         }
      }

      return table;
   }

   /**
    * Builds the single-column "Factory default setup" block for the left column: realtime output
    * settings, a spacer, user settings and then power settings, all read from the deployment tree.
    */
   private static PdfPTable createDefaultsTable( JsonNode deployment )
   {
      float[] deployment_widths = { 1 };
      PdfPTable table = new PdfPTable( deployment_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );

      // Turn off borders in the default settings table.
      // Each cell can set its own border if needed
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell deployheader = new PdfPCell( new Paragraph( "Factory default setup", HELVETICA_14_BOLD ) );
      deployheader.setBorderWidth( 0 );
      deployheader.setHorizontalAlignment( Element.ALIGN_LEFT );
      deployheader.setVerticalAlignment( Element.ALIGN_MIDDLE );
      deployheader.setPaddingBottom( 5 );
      deployheader.setColspan( deployment_widths.length );
      table.addCell( deployheader );
      
      PdfPCell cell = new PdfPCell();
      cell.addElement( createRealtimeTable( deployment ) );
      cell.setBorder( 0 );
      table.addCell( cell );
      
      PdfPCell empty = new PdfPCell();
      empty.setBorder( 0 );
      table.addCell( empty );
      
      cell = new PdfPCell();
      cell.addElement( createSettingsTable( deployment ) );
      cell.setBorder( 0 );
      table.addCell( cell ); 
      
      cell = new PdfPCell();
      cell.addElement( createPowerTable( deployment ) );
      cell.setBorder( 0 );
      table.addCell( cell );
      
      return table;
   }

   /**
    * The assembly node must have a "drawing" field or the row throws a NullPointerException.
    */
   private static PdfPTable createMechanicalAssemblyTable( JsonNode assembly )
   {
      float[] table_widths = { 1, 2 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell title0header = new PdfPCell( new Paragraph( "Assembly", HELVETICA_10_BOLD ) );
      title0header.setBorderWidth( 0 );
      title0header.setHorizontalAlignment( Element.ALIGN_LEFT );
      title0header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      title0header.setPaddingBottom( 5 );
      title0header.setColspan( table_widths.length );
      table.addCell( title0header );
      
      table.addCell( new Phrase( "Drawing", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( assembly.get( "drawing" ).asText(), HELVETICA_10_NORMAL ) );
      
      return table;
   }
   
   /**
    * Lists cable drawing numbers: an optional interface drawing, then one row per cable entry that
    * has a "drawing", labelled with the calibration name of the channel at the same position in
    * channelNode.
    */
   private static PdfPTable createMechanicalCableTable(final JsonNode cableNode, JsonNode channelNode )
   {
      float[] table_widths = { 1, 2 };
      PdfPTable table = new PdfPTable( table_widths  );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );

      PdfPCell cabledrawingheader = new PdfPCell( new Paragraph( "Cable drawing", HELVETICA_10_BOLD ) );
      cabledrawingheader.setBorderWidth( 0 );
      cabledrawingheader.setHorizontalAlignment( Element.ALIGN_LEFT );
      cabledrawingheader.setVerticalAlignment( Element.ALIGN_MIDDLE );
      cabledrawingheader.setPaddingBottom( 5 );
      cabledrawingheader.setColspan( table_widths.length );
      table.addCell( cabledrawingheader );
      
      if( cableNode.has( "interface" ) )
      {
         table.addCell( new Phrase( "Data/power", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( cableNode.get( "interface" ).get( "drawing" ).asText(), HELVETICA_10_NORMAL ) );
      }
      
      if( cableNode.has( "channel" ) )
      {
         // Cable entries and configured channels are paired by position, so channelNode must have
         // at least as many entries as the cable "channel" array, or next() throws
         // NoSuchElementException.
         Iterator<JsonNode> cablesEntry = cableNode.get( "channel" ).iterator();
         
         Iterator<JsonNode> channelEntry = channelNode.iterator();
         JsonNode channel = null;
         
         while( cablesEntry.hasNext() )
         {
            // A channel is consumed for every cable entry, including ones without a drawing, so
            // the pairing stays positional.
            channel = channelEntry.next();
            JsonNode cable = cablesEntry.next();
               
            // The channel's "type" text selects the key whose calibration name prefixes the row
            // label, for example a name followed by " drawing".
            L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get( channel.get( "type" ).asText() );
               
            if( cable.has( "drawing" ) )
            {
               table.addCell( new Phrase( channelKey.getCalibrationName() + " " + "drawing", HELVETICA_10_NORMAL ) );
               table.addCell( new Phrase( cable.get( "drawing" ).asText(), HELVETICA_10_NORMAL ) );
            }
         }              
      }
      
      return table;
   }
   
   /**
    * Renders an arbitrary mechanical JSON object as a two-column table, recursing into nested
    * objects and arrays; channelNode is threaded through unchanged so the cable and channel
    * sub-tables can pair entries with configured channels.
    */
   private static PdfPTable createMechanicalFreeFormTable(final JsonNode node, final String nodeName, final int indent, JsonNode channelNode, Font font )
   {
      float[] table_widths = { 1, 2 };
      PdfPTable table = new PdfPTable( table_widths  );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      
      // Add in a header
      if( nodeName != null )
      {
         // The heading uses the caller's font: 14 pt bold for the top-level "Mechanical" call and
         // 10 pt bold for nested objects.
         PdfPCell title0header = new PdfPCell( new Paragraph( nodeName, font ) );
         title0header.setBorderWidth( 0 );
         title0header.setHorizontalAlignment( Element.ALIGN_LEFT );
         title0header.setVerticalAlignment( Element.ALIGN_MIDDLE );
         title0header.setPaddingBottom( 5 );
         title0header.setColspan( table_widths.length );
         title0header.setIndent( indent );
         table.addCell( title0header );
      }
      
      // Fields are rendered in JSON order, which sets the order of rows in the PDF.
      Iterator<String> iterator = node.fieldNames();
      while( iterator.hasNext() )
      {
         String fieldName = iterator.next();
         
         // Fields whose names start with "**" are never printed, and neither is anything nested
         // under them.
         if( fieldName.startsWith( HIDDEN_TEXT_PREFIX ) ){ continue; }
         
         // These three names get fixed layouts instead of the generic recursion; the continue
         // stops them from also being printed as generic containers.
         if( "cable".equals( fieldName ) )
         {
            PdfPCell cell = formatMechanicalTableCell( createMechanicalCableTable( node.get( "cable" ), channelNode ) );
            table.addCell( cell );
            continue;
         }
         
         if( "channel".equals( fieldName ) )
         {         
            PdfPCell cell = formatMechanicalTableCell( createMechanicalSensorTable( node.get( "channel" ), channelNode ) );
            table.addCell( cell );
            continue;
         }
         
         if( "assembly".equals( fieldName ) )
         {
            PdfPCell cell = formatMechanicalTableCell( createMechanicalAssemblyTable( node.get( "assembly" ) ) );   
            table.addCell( cell );
            continue;
         }
         
         JsonNode value = node.get( fieldName );
         
         // Scalars become name/value rows; anything else, object or array, falls to the recursive
         // branch.
         if( value.isValueNode() )
         {
            PdfPCell fieldNamecell = new PdfPCell( new Phrase( fieldName, HELVETICA_10_NORMAL ) );
            fieldNamecell.setBorder( 0 );
            // Both cells of a value row use the same indent, which is passed down unchanged, so
            // nesting shows through the nested cell and its bold heading rather than growing
            // indentation.
            fieldNamecell.setIndent( indent );
            table.addCell( fieldNamecell );
            
            PdfPCell valuecell = new PdfPCell( new Phrase( value.asText(), HELVETICA_10_NORMAL ) );
            valuecell.setBorder( 0 );
            valuecell.setIndent( indent );            
            table.addCell( valuecell );
         }
         else // The child is a container node
         {
            // An array recurses too; its fieldNames iterator yields nothing, so it produces only a
            // heading row.
            PdfPCell cell = formatMechanicalTableCell( createMechanicalFreeFormTable( value, fieldName, indent, channelNode, HELVETICA_10_BOLD ) );
            cell.setIndent( indent );
            table.addCell( cell );
         }
      }
      
      return table;
   }

   /**
    * Wraps a nested table in a borderless cell spanning both columns of the two-column parent,
    * with 5 points of padding above and below.
    */
   private static PdfPCell formatMechanicalTableCell( PdfPTable cable )
   {
      PdfPCell cell = new PdfPCell( cable );
      cell.setBorder( 0 );
      cell.setPaddingBottom( 5 );
      cell.setPaddingTop( 5 );
      cell.setColspan( 2 );      
      return cell;
   }
   
   /**
    * Lists per-channel sensor details (type, guard, rating) with the same positional pairing as
    * the cable table; channelNode must have at least as many entries as sensorsNode or next()
    * throws NoSuchElementException.
    */
   private static PdfPTable createMechanicalSensorTable(final JsonNode sensorsNode, JsonNode channelNode )
   {
      float[] table_widths = { 1, 2 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell title0header = new PdfPCell( new Paragraph( "Channels", HELVETICA_10_BOLD ) );
      title0header.setBorderWidth( 0 );
      title0header.setHorizontalAlignment( Element.ALIGN_LEFT );
      title0header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      title0header.setPaddingBottom( 5 );
      title0header.setColspan( table_widths.length );
      table.addCell( title0header );

      Iterator<JsonNode> sensorsEntry = sensorsNode.iterator();
      Iterator<JsonNode> channelEntry = channelNode.iterator();
      JsonNode channel = null;
      /**
       * Add Channel differences.
       */      
      while( sensorsEntry.hasNext() )
      {
         JsonNode sensor = sensorsEntry.next();

         channel = channelEntry.next();
         
         // Each row label is the configured channel's calibration name plus the field name, so the
         // sensor entry's own keys never need to name the channel.
         L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get( channel.get( "type" ).asText() );
         
         if( sensor.has( "type" ) )
         {
            table.addCell( new Phrase( channelKey.getCalibrationName() + " " + "type", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( sensor.get( "type" ).asText(), HELVETICA_10_NORMAL ) );
         }
         if( sensor.has( "guard" ) )
         {
            table.addCell( new Phrase( channelKey.getCalibrationName() + " " + "guard", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( sensor.get( "guard" ).asText(), HELVETICA_10_NORMAL ) );
         }
         if( sensor.has( "rating" ) )
         {
            table.addCell( new Phrase( channelKey.getCalibrationName() + " " + "rating", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( sensor.get( "rating" ).asText(), HELVETICA_10_NORMAL ) );
         }
      }
      
      return table;
   }
   
   /**
    * Builds the single-column "Capabilities" list: permitted features, memory size, power options
    * and serial logic level, one phrase per row.
    */
   private static PdfPTable createPermissionsTable( JsonNode configuration )
   {
      float[] table_widths = { 1 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      /**
       * Add user permissions
       */
      PdfPCell title1header = new PdfPCell( new Paragraph( "Capabilities", HELVETICA_10_BOLD ) );
      title1header.setBorderWidth( 0 );
      title1header.setHorizontalAlignment( Element.ALIGN_LEFT );
      title1header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      title1header.setPaddingBottom( 2 );
      table.addCell( title1header );

      // Each feature line appears only when its node exists and its "permission" equals the allow
      // text, ignoring case; other features are left out instead of marked as denied.
      writePermission( "Thresholding", "thresholding", configuration, table );
      writePermission( "USB streaming", "streamusb", configuration, table );
      writePermission( "Serial streaming", "streamserial", configuration, table );
      writePermission( "Twist activation", "twistactivation", configuration, table );
      writePermission( "Pause/Resume", "pauseresume", configuration, table );
      
     
      /** The max number of samples this instrument can store, in millions */
      int sizeInGigaBits = configuration.get( "meminfo" ).get( "memoryusersize" ).asInt();
      // The stored size is multiplied by 30 to get millions of readings: a size of 4 prints
      // "Memory: ~120M readings", and 0 or non-numeric text prints "~0M".
      int sizeInSamples = ( sizeInGigaBits * 30 );
      
      table.addCell( new Phrase( "Memory: ~" + sizeInSamples + "M readings", HELVETICA_10_NORMAL ));
      
      if( configuration.has( "power" ) )
      {
         JsonNode power = configuration.get( "power" );
         if( power.has( "cellcount" ) )
         {
            int cellCount = power.get( "cellcount" ).asInt();
            // Prints with no space after the colon, so a count of 2 shows as "Cell count:2".
            table.addCell( new Phrase( "Cell count:" + cellCount, HELVETICA_10_NORMAL ) );
         }
         
         if( power.has( "internal" ) )
         {
            JsonNode internalBatteryNode = power.get( "internal" );
            
            // Only add to the list if the internal power has no battery type
            if( !internalBatteryNode.has( "batterytype" ) ){
               // The node's own text is printed followed by " int power"; a scalar such as "yes"
               // gives "yes int power".
               String internalPowerString = power.get( "internal" ).asText();
               table.addCell( new Phrase( internalPowerString + " int power", HELVETICA_10_NORMAL ) );
            }
         }
         
         if( power.has( "external" ) )
         {
            JsonNode externalBatteryNode = power.get( "external" );
            
            // Only add to the list if the external power has no battery type
            if( !externalBatteryNode.has( "batterytype" ) ){
               String externalPowerString = power.get( "external" ).asText();
               table.addCell( new Phrase( externalPowerString + " ext power", HELVETICA_10_NORMAL ) );
            }
         }
      }

      // "serial.mode" is required; its text is mapped to a serial mode whose UI text precedes "
      // logic levels".
      String modeString = configuration.get( "serial" ).get( "mode" ).asText();
      L2SerialMode mode = L2SerialMode.getMode( modeString );
      table.addCell( new Phrase( mode.getUIText() + " logic levels", HELVETICA_10_NORMAL ));

      return table;
   }
   
   /**
    * Builds the "Power" table of the defaults block from the deployment's "power" node: battery
    * type and cell count for internal power, battery type for external power, then a Qi charging
    * row.
    */
   private static PdfPTable createPowerTable( JsonNode deployment )
   {
      float[] table_widths = { 1, 1 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      if( !deployment.has( "power" ) )
      {
         // Without a "power" node an empty table is returned, so the caller can add it
         // unconditionally and nothing is drawn.
         return table;
      }
      
      PdfPCell header = new PdfPCell( new Paragraph( "Power", HELVETICA_10_BOLD ) );
      header.setBorderWidth( 0 );
      header.setHorizontalAlignment( Element.ALIGN_LEFT );
      header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      header.setPaddingBottom( 2 );
      header.setColspan( table_widths.length );
      table.addCell( header );
      
      JsonNode power = deployment.get( "power" );
      if( power.has( "internal" ) )
      {
         JsonNode internal = power.get( "internal" ); 
         if( internal.has( "batterytype" ) )
         {
            table.addCell( new Phrase( "internal" + " " + "batterytype", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( internal.get( "batterytype" ).asText(), HELVETICA_10_NORMAL ) );
         }
         if( internal.has( "cellcount" ) )
         {
            table.addCell( new Phrase( "internal" + " " + "cellcount", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( internal.get( "cellcount" ).asText(), HELVETICA_10_NORMAL ) );
         }
      }
      
      if( power.has( "external" ) )
      {
         JsonNode external = power.get( "external" ); 
         if( external.has( "batterytype" ) )
         {
            table.addCell( new Phrase( "external" + " " + "batterytype", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( external.get( "batterytype" ).asText(), HELVETICA_10_NORMAL ) );
         }
      }
      
      table.addCell( new Phrase( "Qi charging", HELVETICA_10_NORMAL ) );
      // The Qi row is always written: "allowed" when the "qi" permission is enabled, otherwise
      // "n/a", including when "qi" is absent.
      if( hasPermission( "qi", power ) )
      {
         table.addCell( new Phrase( "allowed", HELVETICA_10_NORMAL ) );
      }
      else
      {
         table.addCell( new Phrase( "n/a", HELVETICA_10_NORMAL ) );         
      }   
      
      return table;
   }
   
   /**
    * Builds the "Realtime" table; streamserial.state, streamusb.state, outputformat.type and
    * serial.baudrate must all exist in the deployment tree, or building the row throws a
    * NullPointerException.
    */
   private static PdfPTable createRealtimeTable( JsonNode deployment )
   {
      float[] table_widths = { 1, 1 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell header = new PdfPCell( new Paragraph( "Realtime", HELVETICA_10_BOLD ) );
      header.setBorderWidth( 0 );
      header.setHorizontalAlignment( Element.ALIGN_LEFT );
      header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      header.setPaddingBottom( 2 );
      header.setColspan( table_widths.length );
      table.addCell( header );

      table.addCell( new Phrase( "streamserial", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( deployment.get( "streamserial" ).get( "state" ).asText(), HELVETICA_10_NORMAL ) );

      table.addCell( new Phrase( "streamusb", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( deployment.get( "streamusb" ).get( "state" ).asText(), HELVETICA_10_NORMAL ) );   
      
      table.addCell( new Phrase( "outputformat", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( deployment.get( "outputformat" ).get( "type" ).asText(), HELVETICA_10_NORMAL ) );

      table.addCell( new Phrase( "serial baudrate", HELVETICA_10_NORMAL ) );
      // asInt prints the baud rate as a whole number, so 19200 stays "19200" with no decimal part.
      table.addCell( new Phrase( Integer.toString( deployment.get( "serial" ).get( "baudrate" ).asInt() ), HELVETICA_10_NORMAL ) );
      
      return table;
   }
      
   /**
    * Builds the sampling defaults: values come from the deployment tree, while the permissions
    * (configuration) tree only decides whether the regimes and directional sections appear.
    */
   private static PdfPTable createSamplingDefaultsTable( JsonNode permissions, JsonNode deployment )
   {
      float[] table_widths = { 1, 1 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell header = new PdfPCell( new Paragraph( "Sampling", HELVETICA_10_BOLD ) );
      header.setBorderWidth( 0 );
      header.setHorizontalAlignment( Element.ALIGN_LEFT );
      header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      header.setPaddingBottom( 2 );
      header.setColspan( table_widths.length );
      table.addCell( header );

      // "sampling" is required; mode, period, burstinterval and burstlength below are read from it
      // with no null checks.
      JsonNode sampling = deployment.get( "sampling" );
      
      table.addCell( new Phrase( "enable", HELVETICA_10_NORMAL ) );

      // A missing "enable" prints "off"; otherwise the boolean is turned into text by State.
      table.addCell( new Phrase( getEnableState( sampling ), HELVETICA_10_NORMAL ) );
      
      table.addCell( new Phrase( "memformat", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( deployment.get( "memformat" ).get( "type" ).asText(), HELVETICA_10_NORMAL ) );
      
      table.addCell( new Phrase( "starttime", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( deployment.get( "starttime" ).asText(), HELVETICA_10_NORMAL ) );
      
      table.addCell( new Phrase( "endtime", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( deployment.get( "endtime" ).asText(), HELVETICA_10_NORMAL ) );
      
      // Only add the thresholding state if thresholding is supported
      if( deployment.has( "thresholding" ) && deployment.get( "thresholding" ).has( "state" ) ) 
      {
         table.addCell( new Phrase( "thresholding", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( deployment.get( "thresholding" ).get( "state" ).asText(), HELVETICA_10_NORMAL ) );
      }
      
      // Only add the twist activation state if twist activation is supported
      if( deployment.has( "twistactivation" ) && deployment.get( "twistactivation" ).has( "state" ) ) 
      {
         table.addCell( new Phrase( "twistactivation", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( deployment.get( "twistactivation" ).get( "state" ).asText(), HELVETICA_10_NORMAL ) );
      }
      
      table.addCell( new Phrase( "mode", HELVETICA_10_NORMAL ) );
      String modeString = sampling.get( "mode" ).asText();
      table.addCell( new Phrase( modeString, HELVETICA_10_NORMAL ) );
      
      table.addCell( new Phrase( "period", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( sampling.get( "period" ).asText(), HELVETICA_10_NORMAL ) );
      
      table.addCell( new Phrase( "burstinterval", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( Integer.toString( sampling.get( "burstinterval" ).asInt() ), HELVETICA_10_NORMAL ) );
      
      table.addCell( new Phrase( "burstlength", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( Integer.toString( sampling.get( "burstlength" ).asInt() ), HELVETICA_10_NORMAL ) );
      
      /** Write the regimes */
      if( hasPermission( "regimes", permissions ) )
      {
         header = new PdfPCell( new Paragraph( "Regimes", HELVETICA_10_BOLD ) );
         header.setBorderWidth( 0 );
         header.setHorizontalAlignment( Element.ALIGN_LEFT );
         header.setVerticalAlignment( Element.ALIGN_MIDDLE );
         header.setPaddingBottom( 2 );
         header.setColspan( table_widths.length );
         table.addCell( header );
         
         // The regimes section reads direction, reference and count from the deployment's
         // "regimes" node, which must exist once the permission is enabled.
         JsonNode regimes = deployment.get( "regimes" );
            
         table.addCell( new Phrase( "direction", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( regimes.get( "direction" ).asText(), HELVETICA_10_NORMAL ) );
         
         table.addCell( new Phrase( "reference", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( regimes.get( "reference" ).asText(), HELVETICA_10_NORMAL ) );
         
         table.addCell( new Phrase( "count", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( regimes.get( "count" ).asText(), HELVETICA_10_NORMAL ) );
         
         int regimeNumber = 1;
         
         // Regime entries may sit at the deployment root under "regime" or inside "regimes"; the
         // root wins when both exist.
         JsonNode regimeNode = deployment.get( "regime" );
         
         // If there is no regime node, check the regime object
         if( regimeNode == null )
         {
            regimeNode = regimes.get( "regime" );
         }
         
         // Each regime
         for( JsonNode regime : regimeNode )
         {
            table.addCell( new Phrase( "regime" + " " + regimeNumber + " " + "binsize", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( Double.toString( regime.get( "binsize" ).asDouble() ), HELVETICA_10_NORMAL ) );
            
            table.addCell( new Phrase( "regime" + " " + regimeNumber + " " + "period", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( Integer.toString( regime.get( "samplingperiod" ).asInt() ), HELVETICA_10_NORMAL ) );
            
            table.addCell( new Phrase( "regime" + " " + regimeNumber + " " + "boundary", HELVETICA_10_NORMAL ) );
            table.addCell( new Phrase( Integer.toString( regime.get( "boundary" ).asInt() ), HELVETICA_10_NORMAL ) );
            
            ++regimeNumber;
         }
      }
      
      /** Write the directional sampling */
      if( hasPermission( "ddsampling", permissions ) )
      {
         header = new PdfPCell( new Paragraph( "Directional", HELVETICA_10_BOLD ) );
         header.setBorderWidth( 0 );
         header.setHorizontalAlignment( Element.ALIGN_LEFT );
         header.setVerticalAlignment( Element.ALIGN_MIDDLE );
         header.setPaddingBottom( 2 );
         header.setColspan( table_widths.length );
         table.addCell( header );
         
         // As with regimes, an enabled "ddsampling" permission requires a "ddsampling" node in the
         // deployment tree.
         JsonNode directional = deployment.get( "ddsampling" );
            
         table.addCell( new Phrase( "direction", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( directional.get( "direction" ).asText(), HELVETICA_10_NORMAL ) );
         
         table.addCell( new Phrase( "fastperiod", HELVETICA_10_NORMAL ) );
         // Periods use asLong and print as whole numbers, while thresholds use asDouble and always
         // print a decimal part, such as "0.5".
         table.addCell( new Phrase( Long.toString( directional.get( "fastperiod" ).asLong() ), HELVETICA_10_NORMAL ) );
         
         table.addCell( new Phrase( "slowperiod", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( Long.toString( directional.get( "slowperiod" ).asLong() ), HELVETICA_10_NORMAL ) );
         
         table.addCell( new Phrase( "fastthreshold", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( Double.toString( directional.get( "fastthreshold" ).asDouble() ), HELVETICA_10_NORMAL ) );
         
         table.addCell( new Phrase( "slowthreshold", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( Double.toString( directional.get( "slowthreshold" ).asDouble() ), HELVETICA_10_NORMAL ) );
      }
      
      return table;
   }
   
   /**
    * Wraps the sampling defaults under its own 14 pt "Factory default setup" heading, so the right
    * column of the logger page reads as a separate block from the left column's defaults.
    */
   private static PdfPTable createSamplingFactoryDefaultsTable( JsonNode permissions, JsonNode deployment )
   {
      float[] table_widths = { 1 };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );

      // Turn off borders in the factory default sampling settings table.
      // Each cell can set its own border if needed
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell header = new PdfPCell( new Paragraph( "Factory default setup", HELVETICA_14_BOLD ) );
      header.setBorderWidth( 0 );
      header.setHorizontalAlignment( Element.ALIGN_LEFT );
      header.setVerticalAlignment( Element.ALIGN_MIDDLE );
      header.setPaddingBottom( 5 );
      header.setColspan( table_widths.length );
      table.addCell( header );
      
      PdfPCell cell = new PdfPCell();
      cell.addElement( createSamplingDefaultsTable( permissions, deployment ) );
      cell.setBorder( 0 );
      table.addCell( cell );

      return table;
   }
   
   /**
    * Builds the "Supported sampling modes" table: a continuous row, then one row per permitted
    * mode, then the list of available fast periods if present.
    */
   private static PdfPTable createSamplingModePermissionsTable( JsonNode permissions )
   {
      float[] table_widths = { 1, 1.2f };
      PdfPTable table = new PdfPTable( table_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell samplingModesheader = new PdfPCell( new Paragraph( "Supported sampling modes", HELVETICA_10_BOLD ) );
      samplingModesheader.setBorderWidth( 0 );
      samplingModesheader.setHorizontalAlignment( Element.ALIGN_LEFT );
      samplingModesheader.setVerticalAlignment( Element.ALIGN_MIDDLE );
      samplingModesheader.setPaddingBottom( 2 );
      samplingModesheader.setColspan( table_widths.length );
      table.addCell( samplingModesheader );
      
      // Get the permitted continuous mode sample period
      JsonNode sampling = permissions.get( "sampling" );
      // "sampling.userperiodlimit" is required; its integer is turned into a rate name by
      // SubSecondPeriod.
      int period = sampling.get( "userperiodlimit" ).asInt();
      String speed = SubSecondPeriod.getRate( period ).getName();
      
      // The continuous row is always written, and the same rate name is reused as the speed of
      // every permitted mode below.
      table.addCell( new Phrase( "Continuous", HELVETICA_10_NORMAL ) );
      table.addCell( new Phrase( speed, HELVETICA_10_NORMAL ) );
      
      // These four modes each have a base and a fast permission; the fast one is consulted only
      // when the base attribute is absent.
      writeSamplingModeSpeed( "Averaging",   speed, "average",    "fastaverage", permissions, table );
      writeSamplingModeSpeed( "Bursting",    speed, "burst",      "fastburst",   permissions, table );
      writeSamplingModeSpeed( "Tides",       speed, "tide",       "fasttide",    permissions, table );
      writeSamplingModeSpeed( "Waves",       speed, "wave",       "fastwave",    permissions, table );
      // Regimes and directional sampling have a single permission attribute each, so the
      // five-argument overload is used.
      writeSamplingModeSpeed( "Regimes",     speed, "regimes",    permissions, table );
      writeSamplingModeSpeed( "DDsampling",  speed, "ddsampling", permissions, table );
      
      if( permissions.get( "sampling" ).has( "availablefastperiods" ) )
      {
         sampling = permissions.get( "sampling" );
         JsonNode availablePeriodsArray = sampling.get( "availablefastperiods" );
         StringBuilder periods = new StringBuilder();
         
         for( JsonNode item : availablePeriodsArray )
         {
            periods.append( item.asInt() ).append( " " );
         }
         
         // Values are joined by spaces, trimmed, then spaces become commas: [250, 500, 1000] gives
         // "250,500,1000", and an empty array gives an empty cell.
         String availableString = periods.toString().trim().replace( " ", "," );
         table.addCell( new Phrase( "Available periods", HELVETICA_10_NORMAL ) );
         table.addCell( new Phrase( availableString, HELVETICA_10_NORMAL ) );
      }
      
      return table;
   }
   
   /**
    * Builds a thin horizontal rule as a 90%-wide table with one empty cell, placed between the
    * top-level sections.
    */
   private static PdfPTable createSeperator()
   {
      PdfPTable seperator = new PdfPTable( new float[]{ 1 } );
      seperator.setWidthPercentage( MAX_PAGE_WIDTH );
      seperator.getDefaultCell().setBorder( Rectangle.BOTTOM );
      PdfPCell seperatorCell = new PdfPCell( new Paragraph( "", HELVETICA_10_NORMAL ) );
      // The cell's own border value replaces the default cell's bottom border; in this library 1
      // is Rectangle.TOP, so the rule is drawn along the cell's top edge.
      seperatorCell.setBorder( 1 );
      seperator.addCell( seperatorCell );
      return seperator;
   }
   
   /**
    * Builds the "Settings" table of two-column rows: altitude, prompt and confirmation read from
    * the deployment root, then the optional user settings; each row appears only when its field
    * exists.
    */
   private static PdfPTable createSettingsTable( JsonNode deployment )
   {
      float[] settings_widths = { 1, 1 };
      PdfPTable table = new PdfPTable( settings_widths );
      table.setWidthPercentage( 100 );
      table.setHorizontalAlignment( Element.ALIGN_LEFT );
      table.getDefaultCell().setBorder( 0 );
      
      PdfPCell settingsheader = new PdfPCell( new Paragraph( SETTINGS_TITLE, HELVETICA_10_BOLD ) );
      settingsheader.setBorderWidth( 0 );
      settingsheader.setHorizontalAlignment( Element.ALIGN_LEFT );
      settingsheader.setVerticalAlignment( Element.ALIGN_MIDDLE );
      settingsheader.setPaddingBottom( 2 );
      settingsheader.setColspan( settings_widths.length );
      table.addCell( settingsheader );

      addAltitudeSetting( deployment, table, HELVETICA_10_NORMAL );
      addPromptSetting( deployment, table, HELVETICA_10_NORMAL );
      addConfirmationSetting( deployment, table, HELVETICA_10_NORMAL );
      
      // Add the user settings
      if( deployment.has( "settings" ) )
      {
         JsonNode settings = deployment.get( "settings" );
         addCastDetectionSetting( settings, table, HELVETICA_10_NORMAL );
         addSensorPowerOnSetting( settings, table, HELVETICA_10_NORMAL );          
         addFetchPowerOffDelaySetting( settings, table, HELVETICA_10_NORMAL );
         addInputTimeoutSetting( settings, table, HELVETICA_10_NORMAL );
         addAltitudeSetting( settings, table, HELVETICA_10_NORMAL );
         addConductivitySetting( settings, table, HELVETICA_10_NORMAL );
         addDensitySetting( settings, table, HELVETICA_10_NORMAL );
         addPressureSetting( settings, table, HELVETICA_10_NORMAL );
         addAtmPressureSetting( settings, table, HELVETICA_10_NORMAL );
         addTemperatureSetting( settings, table, HELVETICA_10_NORMAL );
         addSalinitySetting( settings, table, HELVETICA_10_NORMAL );
         addSpecificConductivitySetting( settings, table, HELVETICA_10_NORMAL );
         addAverageSoundSpeedSetting( settings, table, HELVETICA_10_NORMAL );
      }             
      
      return table;
   }
   
   /**
    * Returns "off" when "enable" is absent; otherwise State turns the boolean into display text.
    */
   private static String getEnableState( JsonNode sampling )
   {
      if( !sampling.has( "enable" ) )
      {
         return "off";
      }
      
     return State.getState( sampling.get( "enable" ).asBoolean() );
   }

   /**
    * Returns null when "id" has no firmware, which the caller turns into no firmware text; "id"
    * itself is required.
    */
   private static String getFirmwareInfo( JsonNode configuration )
   {
      JsonNode idNode = configuration.get( "id" );
      if( !idNode.has( "firmware" ) )
      {
         return null;
      }
      
      String fwString = String.format( Locale.ENGLISH, "%,.3f", idNode.get( "firmware" ).asDouble() );
      // For fwtype 103 and firmware 1.14 this gives "fwtype: 103, fwversion: 1.140"; the version
      // uses the same three-decimal English format as the channel rows.
      return "fwtype: " + idNode.get( "fwtype" ).asInt() + ", " + "fwversion: " + fwString;
   }
   
   private static String getModelInfo( JsonNode configuration )
   {
      JsonNode idNode = configuration.get( "id" );
      if( !idNode.has( "model" ) )
      {
         // An empty string, not null, so the caller can append the result directly.
         return "";
      }
           
      return "model: " + idNode.get( "model" ).asText();
   }
   
   /**
    * Only products of the LOGGER type get the firmware text and the capabilities, defaults and
    * sampling pages.
    */
   private static ProductType getProductType( JsonNode configuration )
   {
      JsonNode idNode = configuration.get( "id" );
      if( idNode.has( "type" ) )
      { 
         return ProductType.get( idNode.get( "type" ).asText() );
      }
         
      // If this node does not have a type field, then this is a logger
      return ProductType.LOGGER;
   }
   
   /**
    * Reports false when the attribute is absent; when present it must have a "permission" child or
    * the call throws a NullPointerException, and the text is judged by Permission.isEnabled.
    */
   private static boolean hasPermission( String attribute, JsonNode json )
   {
      if( !json.has( attribute ) )
      {
         return false;
      }
      
      /** Check the permission */
      String permission = json.get( attribute ).get( "permission" ).asText();      
      return Permission.isEnabled( permission );
   }

   /**
    * Adds every section to the document in order: footer, logo, title and description, channel
    * table, then for loggers the capabilities and sampling block, then the mechanical section when
    * mechanical data exists.
    */
   private static void populateDocument( Document document, ConfigurationFile configuration ) throws DocumentException, IOException
   {
      File file = configuration.getFile();
      Part  part = configuration.getPart();
      JsonNode configurationNode = configuration.getConfiguration();
      // Configurations without a separate deployment tree read defaults and channel status from
      // the configuration tree itself.
      JsonNode deploymentNode = configuration.getDeployment() != null ? configuration.getDeployment() : configurationNode;
      JsonNode mechanicalNode = configuration.getMechanical();
      ProductType productType = getProductType( configurationNode );

      // The footer names the BOM number and revision and appends " - DRAFT" while the file is
      // unreleased, matching the watermark getBytes adds.
      String footerPart = "Examplco#" + file.getBomNumber() + "rev" + file.getBomRevision() + ( file.isReleased() ? "" : " - DRAFT" );    
      HeaderFooter footer = new HeaderFooter( new Phrase( footerPart + "\n" + RuntimeOptions.getFacilityFooterText(), HELVETICA_10_NORMAL ), false );
      footer.setAlignment( Element.ALIGN_CENTER );
      footer.setBorder( 0 );
      // The footer is set before open() so it is in place from the first page on.
      document.setFooter( footer );
      
      // Opening starts the first page; content can be added only from here.
      document.open();
      
      /** Add the logo */
      Bundle bundle = Activator.getDefault().getBundle();
      Path path = new Path( "icons/factory/certificate/RBR_logo.png" );
      URL url = FileLocator.find( bundle, path, Collections.emptyMap() );
      // The logo loads from the plugin bundle; a missing image makes getInstance fail and ends the
      // document early through the caller's catch.
      Image rbrLogo = Image.getInstance( url );
      rbrLogo.scalePercent( 15 );
      // UNDERLYING lets the following title be drawn over the logo's area instead of below it.
      rbrLogo.setAlignment( Image.UNDERLYING );
      rbrLogo.setIndentationLeft( 10 );
      
      Paragraph titleParagraph = new Paragraph(TITLE, HELVETICA_20_BOLD);
      titleParagraph.setAlignment( Element.ALIGN_CENTER );
      titleParagraph.setSpacingAfter( 7 );
      
      document.add( rbrLogo );
      document.add( titleParagraph );
      
      /**
       * Create the description table.
       */
      StringBuilder sb = new StringBuilder( part.getDescription() );
      sb.append( "\n" );
      // The second line carries the part's BOM number and revision, followed by the customer and
      // customer part number when both are present and the customer is non-empty.
      sb.append( "Examplco" ).append( "#" ).append( part.getBomNumber() ).append( "rev" ).append( part.getBomRevision() );
      
      if( part.getCustomer() != null && !part.getCustomer().isEmpty() && part.getCustomerPart() != null )
      {
         sb.append( ", " );
         sb.append( part.getCustomer() ).append( "#" ).append( part.getCustomerPart() );
      }
      
      sb.append( "\n" );
      
      String firmwareString = "";
      
      // For a logger the third line is the firmware text, a comma, then the model text: "fwtype:
      // 103, fwversion: 1.140, model: X", or just "model: X" when firmware is absent; other
      // product types get an empty line.
      if( ProductType.LOGGER.equals( productType ) )
      {
         String firmware = getFirmwareInfo( configurationNode );
         firmwareString = ( firmware == null ? "" : firmware + ", " ); 
         firmwareString = firmwareString + getModelInfo( configurationNode );
      }
      
      sb.append( firmwareString );
      
      Paragraph descriptionParagraph = new Paragraph( sb.toString(), HELVETICA_10_BOLD );
      descriptionParagraph.setAlignment( Element.ALIGN_CENTER );
      descriptionParagraph.setSpacingAfter( 10 );
      descriptionParagraph.setKeepTogether( false );
      document.add( descriptionParagraph );

      PdfPTable table = null;
      
      /**
       * Create the channels table
       */
      table = new PdfPTable( new float[]{ 1 } );
      table.setWidthPercentage( MAX_PAGE_WIDTH );
      table.setHorizontalAlignment( Element.ALIGN_CENTER );
      table.setSpacingAfter( 5 );
      
      PdfPCell cell = new PdfPCell();
      cell.addElement( createChannelTable( configuration ) );
      cell.setBorder( 0 );
      table.addCell( cell );
      
      document.add( table );
      
      /**
       * If this is a generic product, then the sampling settings page is not needed
       */
      if( ProductType.LOGGER.equals( productType ) )
      {
         document.add( createSeperator() );
         
         /**
          * Create the settings table.
          */
         float[] settings_widths = { 1, 1 };
         table = new PdfPTable( settings_widths );
         table.setWidthPercentage( MAX_PAGE_WIDTH );
         table.setHorizontalAlignment( Element.ALIGN_CENTER );
         table.setSpacingAfter( 5 );
         
         // Left column stacks capabilities and factory defaults; the right column holds the
         // sampling defaults, so the two-column table has exactly one row.
         PdfPCell leftColumn = new PdfPCell();
         leftColumn.addElement( createCapabilitiesTable( configurationNode ));
         leftColumn.addElement( createDefaultsTable( deploymentNode ) );
         
         leftColumn.setBorder( 0 );
         table.addCell( leftColumn );
         
         PdfPCell rightColumn = new PdfPCell();
         // The configuration tree is passed as the permissions source and the deployment tree as
         // the values source.
         rightColumn.addElement( createSamplingFactoryDefaultsTable( configurationNode, deploymentNode ) );
         rightColumn.setBorder( 0 );
         table.addCell( rightColumn );
         
         document.add( table );
      }

      if( mechanicalNode != null )
      {
         document.add( createSeperator() );
         
         table = new PdfPTable( new float[]{ 1 });
         table.setWidthPercentage( MAX_PAGE_WIDTH );
         table.setHorizontalAlignment( Element.ALIGN_CENTER );
         
         cell = new PdfPCell();
         // The configuration's channel array is passed down so the cable and sensor sub-tables can
         // label entries by channel; the top-level heading uses 14 pt bold and indent 0.
         cell.addElement( createMechanicalFreeFormTable( mechanicalNode, "Mechanical", 0, configurationNode.get( "channel" ), HELVETICA_14_BOLD ) );
         cell.setBorder( 0 );
         table.addCell( cell );
            
         document.add( table );
      }
   }

   /**
    * Adds one row per visible channel, pairing each configuration channel (type, visibility,
    * label, firmware) with the deployment channel at the same position (status); the deployment
    * array must be at least as long, or next() throws NoSuchElementException.
    */
   private static void populateTableWithChannels( boolean labelsEnabled, PdfPTable table, Font labelFont, final ConfigurationFile configuration )
   {      
      JsonNode configurationNode = configuration.getConfiguration();
      JsonNode deploymentNode = configuration.getDeployment() != null ? configuration.getDeployment() : configurationNode;

      JsonNode permissionChannels = configurationNode.get( "channel" );
      JsonNode deploymentChannels = deploymentNode.get( "channel" );
      
      Iterator<JsonNode> permissionsIterator = permissionChannels.iterator();
      Iterator<JsonNode> configurationIterator = deploymentChannels.iterator();
      
      //start with the first channel index
      int channelIndex = 1;
      
      /**
       * Fill out all the channels with their names, key, labels and status
       */
      while( permissionsIterator.hasNext() )
      {
         JsonNode channelNode = permissionsIterator.next();
         // Both iterators advance before the visibility check, so skipping a hidden channel keeps
         // the two arrays aligned.
         JsonNode configuredChannelNode = configurationIterator.next();
         
         /** Check so that only visible channels are displayed */
         String visibility = "";
         // "visibility" is preferred; without it the "status" field is read instead, and a channel
         // with neither throws a NullPointerException.
         if( channelNode.has( "visibility" ) )
         {
            visibility = channelNode.get( "visibility" ).asText();
         }
         /** Check legacy attribute name */
         else
         {
            visibility = channelNode.get( "status" ).asText();
         }
         
         // Any casing of "hidden" skips the row and the index does not advance: visible, hidden,
         // visible channels are numbered 1 and 2.
         if( visibility.toLowerCase( Locale.ROOT ).equalsIgnoreCase( "hidden" ) )
         {
            continue;
         }
         
         L2ChannelKeyEnum channel = L2ChannelKeyEnum.get( channelNode.get( "type" ).asText() );
         
         table.addCell( addChannelIndex( channelIndex, labelFont ) );
         table.addCell( addChannelKey( channel, labelFont ) );
         table.addCell( addChannelName( channel, labelFont ) );
         
         if( labelsEnabled )
         {
            // path returns a missing node instead of null, so a channel without a label gets an
            // empty cell and the row keeps its column count.
            table.addCell( new Phrase( channelNode.path( "label" ).asText().toLowerCase( Locale.ROOT ), labelFont ) );
         }
         
         // Status comes from the deployment channel, so the table shows the factory default state
         // and not the permission tree's value.
         String status = configuredChannelNode.get( "status" ).asText();
         table.addCell( addChannelStatus( status.toLowerCase( Locale.ROOT ), labelFont ) );
         table.addCell( addModuleFirmwareVersion( channel, channelNode, labelFont ) );
         ++channelIndex;
      }
   }
   
   /**
    * Adds the capability text as a single cell only when the attribute exists and its "permission"
    * equals the allow text, ignoring case; absent or other values add nothing.
    */
   private static void writePermission( String text, String attribute, JsonNode node, PdfPTable table )
   {
      /**
       * Write the capability text if its permission is allowed.
       */
      if( node.has( attribute ) )
      {
         String permission = node.get( attribute ).get( "permission" ).asText();
         if( permission.toLowerCase( Locale.ROOT ).equals( FACTORY_ALLOW.toLowerCase( Locale.ROOT ) ) )
         {
            table.addCell( new Phrase( text, HELVETICA_10_NORMAL ) );
         }
      }
   }
   
   /**
    * Write a sampling mode speed permission.
    * 
    * @param mode the sampling mode
    * @param speed the speed
    * @param attribute the permissions attribute
    * @param permissions the permissions
    * @param table the table the mode speed will be written to
    */
   private static void writeSamplingModeSpeed( String mode, String speed, String attribute, JsonNode permissions, PdfPTable table )
   {
      // Nothing is written when the attribute is absent, so a mode with no permission entry is
      // left out of the list.
      if( permissions.has( attribute ) )
      {
         String speedPermission = permissions.get( attribute ).get( "permission" ).asText();
         if( speedPermission.toLowerCase( Locale.ROOT ).equals( FACTORY_ALLOW.toLowerCase( Locale.ROOT ) ) )
         {
            table.addCell( new Phrase( mode, HELVETICA_10_NORMAL ) );
            // Two cells per call, matching the two-column sampling modes table.
            table.addCell( new Phrase( speed, HELVETICA_10_NORMAL ));
         }
      }
   }
   
   /**
    * Writes the sampling mode speed to the table.
    * 
    * @param mode the name of the sampling mode
    * @param speed the speed rating of the sampling mode
    * @param attribute the sampling mode speed attribute
    * @param fastAttribute the fast sampling mode speed attribute
    * @param node the json node containing the attributes
    * @param table the table that the sampling mode speed will be written to.
    */
   private static void writeSamplingModeSpeed( String mode, String speed, String attribute, String fastAttribute, JsonNode node, PdfPTable table )
   {
      // When the base attribute exists, its permission alone decides; a base attribute that is not
      // allowed hides the mode even if the fast attribute would allow it.
      if( node.has( attribute ) )
      {
         String permission = node.get( attribute ).get( "permission" ).asText();
         if( permission.toLowerCase( Locale.ROOT ).equals( FACTORY_ALLOW.toLowerCase( Locale.ROOT ) ) )
         {
            writeSamplingModeSpeed( mode, speed, attribute, node, table );
         }
      }
      else // Write the fast version
      {
         // Only when the base attribute is absent is the fast attribute checked, through the
         // five-argument overload with the same mode name and speed.
         writeSamplingModeSpeed( mode, speed, fastAttribute, node, table );
      }
   }
}
