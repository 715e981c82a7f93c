/*
 * Stand-in servers for the outside services Ruskin talks to and that can't be had: the Feature,
 * Firmware and Marketing services, the S3 asset bucket, the p2 update sites, the start-page content
 * service, Arena PLM, the service request submitter (Jira Service Desk), the IP geolocation
 * service, the RBRglissando winch API and the RBRcervello. Each listens on 127.0.0.1 at the port
 * RBRPreferences (or WinchPreferences) names by default. Salesforce has its own in-process stand-in
 * (com.sforce.soap.enterprise.InMemoryOrg); the UDP winch has the program's winch/sim simulator.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sforce.soap.enterprise.InMemoryOrg;
import com.sforce.soap.enterprise.sobject.Account;
import com.sforce.soap.enterprise.sobject.Contact;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts every stand-in on one data folder, whose sub-folders hold what each serves (see each
 * stand-in's class comment):
 *
 * <pre>
 * features/disabled.txt           feature codes withdrawn (none are ever handed out)
 * firmware/, firmware/revoked/    firmware images
 * marketing/, marketing/revoked/  start-page images
 * s3/BUCKET/KEY                   documents and images (bucket ruskin-assets: docs/, images/)
 * updates/STREAM/                 p2 repositories (customer, customer-test, developer, internal, internal-test, qa)
 * background/                     the start page's online content
 * arena/accounts.properties, arena/items/NUMBER/...          Arena accounts and items
 * servicedesk/accounts.properties, servicedesk/tickets/      submitter accounts and tickets
 * geolocation.properties          places of addresses
 * glissando/                      the winch's config, deployments, identity, instruments.txt
 * cervello/serial.txt, gps.txt    the Cervello's associated instrument and GPS log
 * calibration/jobs/               the calibration service's jobs and what was uploaded to them
 * salesforce/                     the in-process Salesforce org's records and accounts (InMemoryOrg)
 * </pre>
 *
 * Run: {@code java -cp CLASSES com.jalrivio.standin.StandInServices DATA_FOLDER}, where CLASSES is
 * the program's compiled classes (the stand-ins need only the JDK). An account is added with
 * {@code ... StandInServices DATA_FOLDER account arena|servicedesk USER PASSWORD [NAME] [RIGHTS]}
 * (the service desk's employees need the right "employee"); a Salesforce technician with
 * {@code ... StandInServices DATA_FOLDER account salesforce USER PASSWORD [NAME] [RIGHTS] [FACILITY
 * [CALIBRATION_FACILITY] [FOOTER] [LOGO_FILE]]} (see {@link #addSalesforceAccount}).
 */
public final class StandInServices {

	/** The stand-ins, with the port and path of their default endpoint. */
	public enum Service {
		ARENA(8091, "/v1"),
		FEATURES(8092, "/features"),
		BACKGROUND(8093, "/background"),
		FIRMWARE(8094, "/firmware"),
		MARKETING(8095, "/marketing"),
		SERVICE_REQUEST(8096, "/"),
		UPDATES(8097, "/updates"),
		S3(8098, ""),
		GEOLOCATION(8099, "/json"),
		GLISSANDO(8089, "/api"),
		CALIBRATION(8888, "/v1"),
		CERVELLO(2002, null);

		private final int defaultPort;
		private final String path;

		Service(int defaultPort, String path) {
			this.defaultPort = defaultPort;
			this.path = path;
		}

		public int getDefaultPort() {
			return defaultPort;
		}
	}

	private static StandInServices running;

	private final Path dataFolder;
	private final Map<Service, HttpServer> servers = new EnumMap<>(Service.class);
	private final Map<Service, Integer> ports = new EnumMap<>(Service.class);
	private GlissandoStandIn glissando;
	private CervelloStandIn cervello;

	private StandInServices(Path dataFolder) {
		this.dataFolder = dataFolder;
	}

	/**
	 * Starts the stand-ins at their default ports.
	 *
	 * @throws IOException when a port is taken or the data folder can't be made
	 */
	public static synchronized StandInServices start(Path dataFolder) throws IOException {
		return start(dataFolder, false);
	}

	/**
	 * Starts the stand-ins, at their default ports or, for tests, at ports the system picks (see
	 * {@link #port} and {@link #url}). Only one set runs at a time; a running set is stopped first.
	 */
	public static synchronized StandInServices start(Path dataFolder, boolean anyFreePort) throws IOException {
		stop();
		Files.createDirectories(dataFolder);
		StandInServices services = new StandInServices(dataFolder.toAbsolutePath());
		try {
			services.open(anyFreePort);
		} catch (IOException | RuntimeException e) {
			services.close();
			throw e;
		}
		running = services;
		return services;
	}

	/** Stops the running stand-ins, if any. */
	public static synchronized void stop() {
		if (running != null) {
			running.close();
			running = null;
		}
	}

	public int port(Service service) {
		return ports.get(service);
	}

	/**
	 * @return the endpoint as RBRPreferences holds it, e.g. http://127.0.0.1:8092/features (for the
	 *         Cervello, host:port)
	 */
	public String url(Service service) {
		if (service == Service.CERVELLO) {
			return "127.0.0.1:" + port(service);
		}
		return "http://127.0.0.1:" + port(service) + service.path;
	}

	public Path getDataFolder() {
		return dataFolder;
	}

	/**
	 * Adds (or replaces) an account that may sign in to a stand-in.
	 *
	 * @param service {@link Service#ARENA} or {@link Service#SERVICE_REQUEST}
	 * @param rights a comma list, e.g. "employee"
	 */
	public static void addAccount(Path dataFolder, Service service, String user, String password, String name, String rights)
			throws IOException {
		String file;
		if (service == Service.ARENA) {
			file = "arena/accounts.properties";
		} else if (service == Service.SERVICE_REQUEST) {
			file = "servicedesk/accounts.properties";
		} else {
			throw new IllegalArgumentException(service + " has no accounts");
		}
		new AccountStore(dataFolder.resolve(file)).add(user, password, name, rights);
	}

	/**
	 * Adds (or replaces) a technician's account in the Salesforce stand-in's org, kept in
	 * DATA_FOLDER/salesforce (the folder the program's system property
	 * {@value com.sforce.soap.enterprise.InMemoryOrg#FOLDER_PROPERTY} names): the account, its contact
	 * with the Ruskin rights and the account record of the facility it works for.
	 *
	 * @param rights a comma list of factory, developer, qa and calibration
	 * @param logo an image file for the facility's certificates, or null
	 */
	public static void addSalesforceAccount(Path dataFolder, String user, String password, String name, String rights,
			String facility, boolean calibrationFacility, String footer, Path logo) throws IOException {
		List<String> granted = Arrays.asList(rights.toLowerCase(Locale.ENGLISH).split("\\s*,\\s*"));
		Contact contact = new Contact();
		int space = name.lastIndexOf(' ');
		contact.setFirstName(space < 0 ? "" : name.substring(0, space));
		contact.setLastName(name.substring(space + 1));
		contact.setRuskin_Factory__c(granted.contains("factory"));
		contact.setRuskin_Developer__c(granted.contains("developer"));
		contact.setRuskin_QA__c(granted.contains("qa"));
		contact.setRuskin_Calibration__c(granted.contains("calibration"));
		Account account = new Account();
		account.setName(facility);
		account.setCalibration_Facility__c(calibrationFacility);
		account.setCertificate_Footer__c(footer);
		account.setCertificate_Logo__c(logo == null ? null : Files.readAllBytes(logo));
		InMemoryOrg.inFolder(dataFolder.resolve("salesforce")).addTechnician(user, password, contact, account);
	}

	private void open(boolean anyFreePort) throws IOException {
		for (Service service : Service.values()) {
			int port = anyFreePort ? 0 : service.defaultPort;
			if (service == Service.CERVELLO) {
				cervello = new CervelloStandIn(dataFolder, port);
				ports.put(service, cervello.port());
				continue;
			}
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "Stand-in " + service);
				thread.setDaemon(true);
				return thread;
			}));
			servers.put(service, server);
			ports.put(service, server.getAddress().getPort());
			switch (service) {
			case ARENA:
				new ArenaStandIn(dataFolder).install(server, service.path);
				break;
			case FEATURES:
				new FeatureStandIn(dataFolder).install(server, service.path);
				break;
			case BACKGROUND:
				new BackgroundStandIn(dataFolder).install(server, service.path);
				break;
			case FIRMWARE:
				new FirmwareStandIn(dataFolder).install(server, service.path);
				break;
			case MARKETING:
				new MarketingStandIn(dataFolder).install(server, service.path);
				break;
			case SERVICE_REQUEST:
				new ServiceDeskStandIn(dataFolder).install(server, service.path);
				break;
			case UPDATES:
				new UpdateSiteStandIn(dataFolder).install(server, service.path);
				break;
			case S3:
				new S3StandIn(dataFolder).install(server, service.path);
				break;
			case GEOLOCATION:
				new GeolocationStandIn(dataFolder).install(server, service.path);
				break;
			case CALIBRATION:
				new CalibrationServiceStandIn(dataFolder).install(server, service.path);
				break;
			case GLISSANDO:
				glissando = new GlissandoStandIn(dataFolder);
				glissando.install(server, service.path);
				break;
			default:
				break;
			}
			server.start();
		}
	}

	private void close() {
		for (HttpServer server : servers.values()) {
			server.stop(0);
		}
		servers.clear();
		if (glissando != null) {
			glissando.stop();
		}
		if (cervello != null) {
			try {
				cervello.stop();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * {@code StandInServices DATA_FOLDER} runs the stand-ins until the process is stopped;
	 * {@code StandInServices DATA_FOLDER account arena|servicedesk USER PASSWORD [NAME] [RIGHTS]}
	 * adds an account and exits.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StandInServices DATA_FOLDER [account arena|servicedesk|salesforce USER PASSWORD [NAME] [RIGHTS]"
					+ " [FACILITY [CALIBRATION_FACILITY true|false] [FOOTER] [LOGO_FILE]]]");
			System.exit(2);
		}
		Path folder = Paths.get(args[0]);
		if (args.length >= 5 && args[1].equals("account") && args[2].equals("salesforce")) {
			addSalesforceAccount(folder, args[3], args[4], args.length > 5 ? args[5] : args[3], args.length > 6 ? args[6] : "",
					args.length > 7 ? args[7] : "", args.length > 8 && Boolean.parseBoolean(args[8]), args.length > 9 ? args[9] : "",
					args.length > 10 ? Paths.get(args[10]) : null);
			System.out.println("Account " + args[3] + " added to the Salesforce org in " + folder.resolve("salesforce"));
			return;
		}
		if (args.length >= 5 && args[1].equals("account")) {
			Service service = args[2].equals("arena") ? Service.ARENA : args[2].equals("servicedesk") ? Service.SERVICE_REQUEST : null;
			if (service == null) {
				System.err.println("accounts are kept for arena, servicedesk and salesforce");
				System.exit(2);
			}
			addAccount(folder, service, args[3], args[4], args.length > 5 ? args[5] : args[3], args.length > 6 ? args[6] : "");
			System.out.println("Account " + args[3] + " added to the " + args[2] + " stand-in");
			return;
		}
		StandInServices services = start(folder);
		Runtime.getRuntime().addShutdownHook(new Thread(StandInServices::stop));
		System.out.println("Stand-in services on " + services.getDataFolder() + ":");
		for (Service service : Service.values()) {
			System.out.println("  " + service + " " + services.url(service));
		}
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
