/*
 * Receives a profile choice from the map page as a form-encoded POST body and posts it as an event
 * naming the file and the profile index. Other methods get a bare 200 with no action, and no reply
 * carries a body.
 */
package com.jalrivio.ruskin.ui.charting.map.server;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.html.HtmlFeedbackProfileSelectedEvent;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ProfileSelectContextHandler extends Handler.Abstract {
    private static final Logger LOG = Logger.getLogger(ProfileSelectContextHandler.class);

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        String target = Request.getPathInContext(request);
        if (!"/".equals(target)) {
            return false;
        }

        response.getHeaders().put("Content-Type", "text/html; charset=utf-8");

        try {
            if (HttpMethod.POST.is(request.getMethod())) {
                handlePost(request);
            }

            response.setStatus(200);
            callback.succeeded();
        } catch (IllegalArgumentException e) {
            LOG.error(e.getMessage(), e);

            response.setStatus(400);
            callback.succeeded();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);

            response.setStatus(405);
            callback.succeeded();
        }

        return true;
    }

    private void handlePost(Request request) throws IOException {
        String requestBody = Content.Source.asString(request, StandardCharsets.UTF_8);

        if (requestBody == null || requestBody.isEmpty()) {
            throw new IllegalArgumentException("Missing request body");
        }

        int id = 0;
        String file = "";

        // Tokens are matched by prefix, and a later duplicate overrides an earlier one; only the
        // file value is URL-decoded. For example profile=3&file=C%3A%5Cx.rsk gives id 3 and file
        // C:\x.rsk.
        for (String token : requestBody.split("&")) {
            if (token.startsWith("profile=")) {
                id = Integer.parseInt(token.substring("profile=".length()));
            }

            if (token.startsWith("file=")) {
                file = URLDecoder.decode(token.substring("file=".length()), StandardCharsets.UTF_8);
            }
        }

        LOG.info("Request to change " + file + " to profile index " + id);
        // A missing file or a profile index of zero or below is logged but posts no event.
        if (!file.isEmpty() && id > 0) {
            new EventManager().post(new HtmlFeedbackProfileSelectedEvent(this, file, id));
        }
    }
}
