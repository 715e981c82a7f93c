/*
 * Stand-in for the maker's p2 update sites (RBRPreferences.getUpdateSiteCustomer and the other
 * streams, default http://127.0.0.1:8097/updates/STREAM), which can't be had: it serves p2
 * repositories from a folder.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /updates/STREAM/FILE answers updates/STREAM/FILE of the data folder, so a p2 repository
 * (p2.index, content.jar or .xml, artifacts.jar or .xml, plugins/, features/) copied there is what
 * Equinox p2 finds. GET /updates/notes.html answers updates/notes.html, the release notes, which
 * the program looks for one level above its stream. A stream whose folder holds no repository is
 * an empty one: its p2.index, content.xml and artifacts.xml are answered as a repository without
 * installable units, so an update check finds that there is nothing to install.
 */
final class UpdateSiteStandIn {

	private final Path folder;

	UpdateSiteStandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("updates");
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("updates", this::handle));
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!Http.isMethod(exchange, "GET", "HEAD")) {
			Http.error(exchange, 405, "Only GET is served");
			return;
		}
		String path = Http.subPath(exchange);
		int slash = path.indexOf('/');
		Path beside = slash < 0 && !path.isEmpty() ? Http.inside(folder, path) : null;
		if (beside != null && Files.isRegularFile(beside)) {
			// a file beside the streams: the release notes (notes.html), which the program asks for
			// one level above the stream it updates from
			Http.file(exchange, beside);
			return;
		}
		if (path.isEmpty() || slash < 0) {
			Http.text(exchange, 404, "text/plain", "Not found: name a file of an update stream");
			return;
		}
		String stream = path.substring(0, slash);
		String name = path.substring(slash + 1);
		Path site = Http.inside(folder, stream);
		Path file = site == null ? null : Http.inside(site, name);
		if (file != null && Files.isRegularFile(file)) {
			Http.file(exchange, file);
			return;
		}
		if (site != null && !hasRepository(site)) {
			String timestamp = Long.toString(System.currentTimeMillis());
			String repository = "Ruskin updates (" + Http.escapeHtml(stream) + ")";
			switch (name) {
			case "p2.index":
				Http.text(exchange, 200, "text/plain", "version=1\nmetadata.repository.factory.order=content.xml,\\!\n"
						+ "artifact.repository.factory.order=artifacts.xml,\\!\n");
				return;
			case "content.xml":
				Http.text(exchange, 200, "application/xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
						+ "<?metadataRepository version='1.1.0'?>\n"
						+ "<repository name='" + repository + "' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
						+ "  <properties size='1'><property name='p2.timestamp' value='" + timestamp + "'/></properties>\n"
						+ "  <units size='0'>\n  </units>\n</repository>\n");
				return;
			case "artifacts.xml":
				Http.text(exchange, 200, "application/xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
						+ "<?artifactRepository version='1.1.0'?>\n"
						+ "<repository name='" + repository + "' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
						+ "  <properties size='1'><property name='p2.timestamp' value='" + timestamp + "'/></properties>\n"
						+ "  <artifacts size='0'>\n  </artifacts>\n</repository>\n");
				return;
			default:
				break;
			}
		}
		Http.text(exchange, 404, "text/plain", "Not found: " + path);
	}

	private static boolean hasRepository(Path site) {
		for (String name : new String[] { "p2.index", "content.jar", "content.xml", "compositeContent.jar", "compositeContent.xml" }) {
			if (Files.isRegularFile(site.resolve(name))) {
				return true;
			}
		}
		return false;
	}
}
