/*
 * Holds one queued file upload: its row id, destination, file name and raw bytes; toString leaves
 * the bytes out.
 */
package com.jalrivio.ruskin.database.sqlite.usage.files;

import com.jalrivio.ruskin.data.database.UploadTarget;

public record PendingFileUpload (
        int id,
        UploadTarget target,
        String fileName,
        byte[] body
) {
    @Override
    public String toString() {
        return String.format("[%s:%s->%s]", id, fileName, target);
    }
}
