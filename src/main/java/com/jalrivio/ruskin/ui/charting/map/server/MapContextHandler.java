/*
 * Builds an HTML map page for a data file named in the query string. It checks the request, loads
 * the map.html template from the plugin bundle, fills in the file path and the file's GPS data,
 * and writes the page back. Any failure along the way becomes a 500 reply whose plain-text body
 * carries the exception message.
 */
package com.jalrivio.ruskin.ui.charting.map.server;

import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.Activator;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class MapContextHandler extends Handler.Abstract {
    private static final Logger LOG = Logger.getLogger(MapContextHandler.class);

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        String target = Request.getPathInContext(request);
        // Returning false for any path other than the context root lets the server offer the
        // request to other handlers.
        if (!"/".equals(target)) {
            return false;
        }

        // Set content type to html
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html; charset=utf-8");

        try {
            if (!HttpMethod.GET.is(request.getMethod())) {
                throw new IllegalArgumentException("GET was not used to retrieve map.");
            }

            // Get query string and see if it's a local file
            String file = Request.extractQueryParameters(request).getValue("file");

            // The file must exist on local disk, and a null or empty value is rejected before
            // Paths.get sees it.
            if (file == null || file.isEmpty() || !Paths.get(file).toFile().exists()) {
                throw new IllegalArgumentException("file is not valid: " + file);
            }

            // The bundle resource is turned into a file URL, and its spaces are encoded as %20 so
            // that the URI constructor accepts the path.
            String map = new String(
                    Files.readAllBytes(Paths.get(new URI(FileLocator.toFileURL(Activator.getInstance().getBundle().getResource("resources/map.html")).toString().replace(" ", "%20")))),
                    StandardCharsets.UTF_8);

            // Backslashes are escaped before quotes so that the backslashes added for quotes are
            // not doubled; for example C:\a'b becomes 'C:\\a\'b'.
            map = map.replace("@file", "'" + file.replace("\\", "\\\\").replace("'", "\\'") + "'");
            map = map.replace("@gpsdata", buildGpsDataFromFile(file));

            // Everything is okay and we know it, return the page!
            response.setStatus(200);
            response.write(true, ByteBuffer.wrap(map.getBytes(StandardCharsets.UTF_8)), callback);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);

            response.setStatus(500);
            // Overrides the HTML content type set above, because the error body is plain text.
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/plain; charset=utf-8");

            String errorMsg = "Something went wrong when trying to generate your map.  The error reported was: " + e.getMessage();

            response.write(true, ByteBuffer.wrap(errorMsg.getBytes(StandardCharsets.UTF_8)), callback);
        }

        return true;
    }

    private String buildGpsDataFromFile(String file) {
        RSKDataset dataset = DatasetRegistry.getDataset(file);
        if (dataset != null) {
            return dataset.getGeoLocationJsonData(dataset.getId());
        }

        // Files not found in the registry yield two single quotes, a quoted empty string.
        return "\'\'";
    }
}
