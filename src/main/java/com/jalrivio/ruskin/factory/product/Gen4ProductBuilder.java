package com.jalrivio.ruskin.factory.product;

import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.DescriptionProcessorSchema2;
import com.jalrivio.ruskin.data.configuration.json.FactoryDescriptionProcessorSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.gen4.Device;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Node;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.Port;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Gen4 "product condense" step.
 *
 * <p>Refines a discovered Gen4 description against its Schema2 product configuration:</p>
 *
 * <ol>
 *   <li>apply the product identity,</li>
 *   <li>condense the discovered PCBA list to the product's boards,</li>
 *   <li>remove the ports, devices and nodes that serve no product or system channel, then
 *       every channel the product does not declare (system channels are always kept),</li>
 *   <li>apply the product's sampling details and permissions,</li>
 *   <li>apply the factory deployment, or the shipment deployment if there is no factory one.</li>
 * </ol>
 */
public class Gen4ProductBuilder {

    private static final Logger LOG = Logger.getLogger(Gen4ProductBuilder.class);

    /** System channel type keys that are always retained (not real sensor channels). */
    private static final Set<String> SYSTEM_CHANNEL_TYPE_KEYS = Set.of("volt000", "curr000");

    /** The part-number product used to validate the product code. */
    private final Product product;

    /** The product configuration used by the last successful build. */
    private BomConfigurationSchema2 productConfiguration;

    /**
     * Creates a builder backed by the part-number {@link Product} builder.
     *
     * @param productCode the product code
     */
    public Gen4ProductBuilder(final String productCode) {
        this.product = new Product(productCode);
    }

    /**
     * Creates a builder with no product code; {@link #isValid()} returns {@code false}.
     */
    public Gen4ProductBuilder() { this.product = null; }

    /**
     * Indicates whether the backing part-number product code was valid.
     */
    public boolean isValid() {
        return product != null && product.hasValidFormat();
    }

    /**
     * Builds the working description from the given discovered description.
     *
     * <p>The product configuration is loaded through {@link ArenaManager} for the Arena part
     * number of the description's SF description, and the description refined against it.</p>
     *
     * <p>On success the discovered description is mutated in place; on failure it is left
     * untouched.</p>
     *
     * @param description the discovered (factory) Gen4 description
     * @return {@code true} if the working description was built; {@code false} if the
     *         product configuration could not be loaded
     */
    public boolean build(final Gen4Description description) {
        return build(description, loadProductConfiguration(description));
    }

    /**
     * Builds the working description from a supplied product configuration.
     *
     * @return {@code true} if the working description was built; {@code false} if the
     *         product configuration is unavailable
     */
    public boolean build(final Gen4Description description, final BomConfigurationSchema2 productConfiguration) {
        // Returning before any step runs leaves the description and the previously stored
        // configuration unchanged, so a failed load never half-refines a description.
        if (productConfiguration == null) {
            return false;
        }

        this.productConfiguration = productConfiguration;

        // The order matters. PCBAs are reconciled before ports are pruned because node retention
        // reads the reconciled PCBA list. Devices are pruned before the label-based channel sweep,
        // and validation runs only after both removals.
        applyProductIdentity(description, productConfiguration);
        reconcilePcbas(description, productConfiguration);
        // This drops whole devices, ports and nodes that serve no retained channel, together with
        // those devices' non-system channels. The next step then removes any remaining undeclared
        // channel individually.
        removeUnnecessaryPorts(description, productConfiguration);
        removeNonProductChannels(description, productConfiguration);
        // This only logs missing channels. It does not fail the build, so the method still returns
        // true.
        validateChannelsMatchProduct(description, productConfiguration);
        applyJsonCalibration(description, productConfiguration);
        // Derive sampling details and logging permissions from the product configuration.
        FactoryDescriptionProcessorSchema2.updateSamplingDetails(description, productConfiguration.getInstrument());
        FactoryDescriptionProcessorSchema2.updatePermissions(description, productConfiguration.getInstrument());
        // The deployment is applied last, after channels are final, so the channel groups and
        // schedules it creates refer only to retained channels.
        applyDeployment(description, productConfiguration);

        return true;
    }

    /**
     * Returns the product configuration used by the last successful {@link #build}.
     */
    public BomConfigurationSchema2 getProductConfiguration() { return this.productConfiguration; }

    /**
     * Applies the product's deployment to the description.
     *
     * <p>The factory deployment is used if present, otherwise the shipment deployment. If
     * neither exists, a warning is logged and no schedules are created.</p>
     */
    private void applyDeployment(final Gen4Description description, final BomConfigurationSchema2 productConfiguration) {
        // The factory deployment takes precedence. The shipment deployment is used only when the
        // factory one is null.
        Deployment deployment = productConfiguration.getFactoryDeployment() != null ? productConfiguration.getFactoryDeployment() : productConfiguration.getShipmentDeployment();
        if (deployment == null) {
            LOG.warn("Gen4 condense: product JSON has no deployment; no schedules created.");
            return;
        }
        // The logged counts are read after this call, so they reflect whatever it created.
        DescriptionProcessorSchema2.updateDescription(description, deployment, false);
        LOG.info(String.format("Gen4 condense: applied deployment -- %d channel group(s), %d sampling schedule(s).",
                               description.getChannelGroups().size(),
                               description.getSamplingSchedules().size()));
    }

    /**
     * Loads the Schema2 product configuration for the description's part number.
     *
     * @return the Schema2 configuration, or {@code null} if it could not be loaded
     */
    private BomConfigurationSchema2 loadProductConfiguration(final Gen4Description description) {
        // This assumes an SF description is present. Without one, this call fails before the try
        // block, unlike applyProductIdentity, which tolerates its absence.
        String arenaPartNumber = description.getSFDescription().getArenaPartNumber();

        try {
            BomConfiguration configuration = ArenaManager.getConfiguration(arenaPartNumber);
            // A configuration of another schema counts as unavailable. Both that case and a
            // missing configuration are logged and yield null.
            if (configuration instanceof BomConfigurationSchema2 schema2) {
                return schema2;
            }
            LOG.warn(String.format("No Schema2 product configuration for part %s (%s); skipping condense.",
                                   arenaPartNumber,
                                   configuration == null ? "none found" : configuration.getClass().getSimpleName()));
        } catch (IOException e) {
            // An I/O failure is logged and swallowed, so the caller sees only a false result from
            // build.
            LOG.error(String.format("Failed to load product configuration for part %s: %s",
                                    arenaPartNumber, e.getMessage()), e);
        }

        return null;
    }

    /**
     * Applies the product identity.
     *
     * <p>When the description has an SF description, the id details are updated via
     * {@link FactoryDescriptionProcessorSchema2#updateIdDetails}. Otherwise only the model is
     * set from the product configuration, if it declares one.</p>
     */
    private void applyProductIdentity(final Gen4Description description, final BomConfigurationSchema2 productConfiguration) {
        // The instrument is dereferenced without a null check, so a configuration must always
        // carry one.
        Instrument instrument = productConfiguration.getInstrument();

        if (description.getSFDescription() != null) {
            FactoryDescriptionProcessorSchema2.updateIdDetails(description, description.getSFDescription(), instrument);
        } else if (instrument.getModel() != null && !instrument.getModel().isBlank()) {
            // No SF description -- set the model from the product config.
            description.setModel(Model.getModel(instrument.getModel()));
        }
    }

    /**
     * Reconciles the discovered PCBA list against the product configuration's PCBAs,
     * matching boards by address.
     *
     * <ul>
     *   <li>a product board found in discovery keeps the discovered record, with the
     *       product number taken from the product configuration when it has one;</li>
     *   <li>a product board discovery did not report is <em>created</em> from the product
     *       configuration if it has a part number, otherwise it is skipped;</li>
     *   <li>a discovered board absent from the product configuration is dropped.</li>
     * </ul>
     *
     * <p>If the product configuration declares no PCBAs, discovery's list is left as-is.</p>
     */
    private void reconcilePcbas(final Gen4Description description, final BomConfigurationSchema2 productConfiguration) {
        Pcba[] jsonPcbas = productConfiguration.getInstrument().getPcbas();
        // With no declared boards, discovery's list is kept whole rather than emptied.
        if (jsonPcbas == null || jsonPcbas.length == 0) {
            return;
        }

        // The count is captured before setPcbas replaces the list, so the summary log compares old
        // against new.
        int discoveredCount = description.getPcbaList().size();

        List<PCBA> productPcbas = new ArrayList<>();
        for (Pcba jsonPcba : jsonPcbas) {
            // A part number absent from the configuration yields a null product number. That keeps
            // the discovered value on known boards and prevents creation of unknown ones.
            String productNumber = jsonPcba.getPart() == null ? null : jsonPcba.getPart().getNumberAndRevision();
            // Only the first discovered board at an address is matched. Any duplicates at the same
            // address are dropped with the rest of the unmatched boards.
            PCBA discovered = description.getPcbaList().stream()
                                         .filter(pcba -> pcba.getAddress() == jsonPcba.getAddress())
                                         .findFirst().orElse(null);
            if (discovered != null) {
                // Reported by discovery -- keep the record, prefer the configuration's product number.
                if (productNumber != null) {
                    discovered.setProductNumber(productNumber);
                }
                productPcbas.add(discovered);
            } else if (productNumber != null) {
                // The product configuration declares a board discovery did not report -- create it.
                productPcbas.add(new PCBA(jsonPcba.getLabel(), jsonPcba.getAddress(),
                                          jsonPcba.getSerialNumber(), productNumber));
                LOG.info(String.format("Gen4 condense: created PCBA record %s (address %d) from the product JSON; not reported by discovery.",
                                       jsonPcba.getLabel(), jsonPcba.getAddress()));
            } else {
                LOG.warn(String.format("Gen4 condense: product JSON PCBA %s (address %d) has no part number; skipped.",
                                       jsonPcba.getLabel(), jsonPcba.getAddress()));
            }
        }

        LOG.info(String.format("Gen4 condense: PCBA list condensed from %d discovered board(s) to %d product board(s).",
                               discoveredCount, productPcbas.size()));
        // The list is replaced, not merged, so discovered boards not declared by the product
        // disappear here.
        description.setPcbas(productPcbas);
    }

    /**
     * Removes every instrument channel whose label the product configuration does not declare,
     * except system channels.
     */
    private void removeNonProductChannels(final Gen4Description description,
                                          final BomConfigurationSchema2 productConfiguration) {
        // Labels are collected into a set, so duplicate declarations collapse. A channel with a
        // null label matches a null declaration.
        Set<String> productChannelLabels = Arrays.stream(productConfiguration.getInstrument().getChannels())
                                                 .map(ChannelTemplate::getLabel)
                                                 .collect(Collectors.toSet());

        // The candidates are collected into a list before removeChannel runs, so the description
        // is not mutated while being streamed.
        List<L2RuskinChannel> channelsToRemove = description.getChannelsAsList().stream()
                                                            .filter(channel -> !productChannelLabels.contains(channel.getLabel()))
                                                            .filter(channel -> !isSystemChannel(channel))
                                                            .collect(Collectors.toList());

        if (channelsToRemove.isEmpty()) {
            return;
        }

        channelsToRemove.forEach(description::removeChannel);
        LOG.info(String.format("Gen4 condense: removed %d channel(s) not declared by the product: %s",
                               channelsToRemove.size(),
                               channelsToRemove.stream().map(L2RuskinChannel::getLabel).collect(Collectors.toList())));
    }

    /**
     * Removes the ports, devices and nodes that serve no retained channel, together with the
     * non-system channels of the removed devices.
     *
     * <p>Retained channels are the channels declared by the product configuration plus the
     * system channels. A device is kept if any of its channels is retained; its port is then
     * necessary. Ports and devices on unnecessary ports are dropped. A node is kept if it has
     * a kept port or belongs to a kept PCBA.</p>
     */
    private void removeUnnecessaryPorts(final Gen4Description description,
                                        final BomConfigurationSchema2 productConfiguration) {
        // This is recomputed from the same configuration as in removeNonProductChannels, so both
        // steps agree on what counts as declared.
        Set<String> productChannelLabels = Arrays.stream(productConfiguration.getInstrument().getChannels())
                                                 .map(ChannelTemplate::getLabel)
                                                 .collect(Collectors.toSet());

        // Diagnostic logging of the declared and discovered channels.
        LOG.info("Gen4 condense: product channels (JSON) = " + productChannelLabels);
        description.getChannelsAsList().forEach(c ->
            LOG.info(String.format("Gen4 condense:   channel label=%s isSystem=%s keyType=%s typeKey=%s",
                                   c.getLabel(), c.isSystem(), c.getChannelKeyType(), c.getTypeKey())));

        // System channels are always retained alongside the product channels. They are
        // recognized by their system flag or by their system type key.
        Set<String> systemChannelLabels = description.getChannelsAsList().stream()
                                                     .filter(Gen4ProductBuilder::isSystemChannel)
                                                     .map(L2RuskinChannel::getLabel)
                                                     .collect(Collectors.toSet());

        // Channels to retain: product channels plus system channels.
        Set<String> retainedChannelLabels = new HashSet<>(productChannelLabels);
        retainedChannelLabels.addAll(systemChannelLabels);
        LOG.info(String.format("Gen4 condense: retaining %d product + %d system channel(s); system=%s",
                productChannelLabels.size(), systemChannelLabels.size(), systemChannelLabels));

        // A device is kept if it serves ANY retained channel (product or system); dropped only
        // when none of its channels is retained.
        Set<String> necessaryPortLabels = description.getDevices().stream()
                                                     .filter(device -> device.getChannelLabels().stream()
                                                                             .anyMatch(retainedChannelLabels::contains))
                                                     .map(Device::getPort)
                                                     .collect(Collectors.toSet());
        // Diagnostic logging of the keep/remove decision per device.
        description.getDevices().forEach(d ->
            LOG.info(String.format("Gen4 condense:   device label=%s port=%s class=%s channels=%s -> %s",
                                   d.getLabel(), d.getPort(), d.getDeviceClass(), d.getChannelLabels(),
                                   necessaryPortLabels.contains(d.getPort()) ? "KEEP" : "REMOVE")));

        // Compute the full removal set (ports, devices, channels, nodes) up front so the logged
        // summary and the mutation below both reflect it.
        List<Port> keptPorts = description.getPorts().stream()
                                          .filter(port -> necessaryPortLabels.contains(port.getLabel()))
                                          .collect(Collectors.toList());

        // Kept devices are selected by port, not by their own channels. A device with no retained
        // channel survives if it shares a port with one that has one.
        List<Device> keptDevices = description.getDevices().stream()
                                              .filter(device -> necessaryPortLabels.contains(device.getPort()))
                                              .collect(Collectors.toList());

        // Only devices on unnecessary ports contribute channels here. Channels of kept devices
        // stay, even undeclared ones, until removeNonProductChannels runs.
        Set<String> removedChannelLabels = description.getDevices().stream()
                                                      .filter(device -> !necessaryPortLabels.contains(device.getPort()))
                                                      .flatMap(device -> device.getChannelLabels().stream())
                                                      .collect(Collectors.toSet());

        // System channels are excluded from removal even when their device is dropped, so they can
        // outlive their device.
        List<L2RuskinChannel> channelsToRemove = description.getChannelsAsList().stream()
                                                            .filter(channel -> removedChannelLabels.contains(channel.getLabel()))
                                                            .filter(channel -> !isSystemChannel(channel))
                                                            .collect(Collectors.toList());

        Set<String> keptPortLabels = keptPorts.stream().map(Port::getLabel).collect(Collectors.toSet());
        // This uses the PCBA list already condensed by reconcilePcbas, so a node on a dropped
        // board survives only through a kept port.
        Set<String> keptPcbaLabels = description.getPcbaList().stream().map(PCBA::getLabel).collect(Collectors.toSet());

        // A node is kept if either condition holds. A node on a kept PCBA stays even with no kept
        // port.
        List<Node> keptNodes = description.getNodes().stream()
                                          .filter(node -> node.getPortList().stream().anyMatch(keptPortLabels::contains)
                                                  || keptPcbaLabels.contains(node.getPcba()))
                                          .collect(Collectors.toList());

        // Diagnostic logging of the keep/remove decision per node.
        description.getNodes().forEach(n -> {
            boolean survivingPort = n.getPortList().stream().anyMatch(keptPortLabels::contains);
            boolean keptPcba = keptPcbaLabels.contains(n.getPcba());
            LOG.info(String.format("Gen4 condense:   node label=%s class=%s pcba=%s ports=%s -> %s (survivingPort=%s keptPcba=%s)",
                                   n.getLabel(), n.getNodeClass(), n.getPcba(), n.getPortList(),
                                   survivingPort || keptPcba ? "KEEP" : "REMOVE",
                                   survivingPort, keptPcba));
        });

        LOG.info("Gen4 condense: channels being removed = " + channelsToRemove.stream()
                                                                               .map(L2RuskinChannel::getLabel)
                                                                               .collect(Collectors.toList()));
        LOG.info(String.format("Gen4 condense: keeping %d/%d nodes, %d/%d ports, %d/%d devices; removing %d channel(s).",
                               keptNodes.size(), description.getNodes().size(),
                               keptPorts.size(), description.getPorts().size(),
                               keptDevices.size(), description.getDevices().size(),
                               channelsToRemove.size()));

        // Channels are removed before the node, port and device lists are replaced. Removal may
        // still consult the original topology.
        channelsToRemove.forEach(description::removeChannel);
        description.setNodes(keptNodes);
        description.setPorts(keptPorts);
        description.setDevices(keptDevices);
    }

    /**
     * Returns {@code true} for the system channels that must always be retained -- channels
     * flagged as system or having one of the system type keys.
     */
    private static boolean isSystemChannel(final L2RuskinChannel channel) {
        // Either test suffices. For example, a channel with typeKey "volt000" is treated as system
        // even if its system flag is false.
        return channel.isSystem()
                || SYSTEM_CHANNEL_TYPE_KEYS.contains(channel.getTypeKey());
    }

    /**
     * Sanity-checks that every channel declared by the product configuration is present
     * in the discovered instrument once non-product channels have been removed.
     */
    private void validateChannelsMatchProduct(final Gen4Description description,
                                              final BomConfigurationSchema2 productConfiguration) {
        Set<String> instrumentChannelLabels = description.getChannelsAsList().stream()
                                                          .map(L2RuskinChannel::getLabel)
                                                          .collect(Collectors.toSet());

        // Declared labels are checked against the instrument after removal. A declared channel
        // that discovery never reported shows up here.
        List<String> missing = Arrays.stream(productConfiguration.getInstrument().getChannels())
                                      .map(ChannelTemplate::getLabel)
                                      .filter(label -> !instrumentChannelLabels.contains(label))
                                      .collect(Collectors.toList());

        if (!missing.isEmpty()) {
            LOG.warn(String.format("Gen4 condense: %d product channel(s) declared in the JSON are not present on the instrument after condense: %s",
                                   missing.size(), String.join(", ", missing)));
        }
    }

    /**
     * No-op; applies no calibration.
     */
    private void applyJsonCalibration(final Gen4Description description,
                                      final BomConfigurationSchema2 productConfiguration) { }
    
}
