/*
 * Routes description checks and updates for a BOM configuration to either the schema 2 or the
 * schema 1 processor classes. The choice is made by bomConfig.hasSchema(), and the schema branch
 * casts to BomConfigurationSchema2. Descriptions to which Gen4PartIdentity applies get an extra
 * part identity verification in isCompatible and checkShipmentPartCompatibility. updateDescription
 * also derives a cast detection flag from the configuration for older L2 descriptions.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.L2Description;

import java.util.List;

public class JsonProcessor
{
    public static List<ModuleFirmwareUpdateInfo> getModulesWithInvalidFirmwareVersions(final InstrumentDescription description, BomConfiguration bomConfig) {
        if (bomConfig.hasSchema()) {
            return FactoryDescriptionProcessorSchema2.getModulesWithInvalidFirmwareVersions(description, (BomConfigurationSchema2)bomConfig);
        }
        else {
            return FactoryDescriptionProcessorSchema1.getModulesWithInvalidFirmwareVersions(description, bomConfig);
        }
    }

    /**
     * A null description or configuration yields false before any processor is called. For gen4
     * descriptions the verify call runs first, but the boolean result comes only from the
     * schema-specific compatibility check.
     */
    public static boolean isCompatible(final InstrumentDescription description, BomConfiguration bomConfig) {
        if (description == null || bomConfig == null) {
            return false;
        }
        // gen4 has an extra part identity check
        if (Gen4PartIdentity.appliesTo(description)) {
            Gen4PartIdentity.verify(description, description.getSFDescription(), bomConfig);
        }

        if (bomConfig.hasSchema()) {
            return FactoryDescriptionProcessorSchema2.isCompatible(description, (BomConfigurationSchema2)bomConfig);
        }
        else {
            return FactoryDescriptionProcessorSchema1.isCompatible(description, bomConfig);
        }
    }

    /**
     * Only the presence of the castdetection key counts, not its value. For schema 2 the check
     * looks in the shipment deployment's parameters. Otherwise it uses the deployment node, unless
     * that node is missing or a JSON null, in which case it uses the configuration node. path()
     * yields a missing node rather than null, so an absent settings object simply gives false. For
     * example, {"settings":{"castdetection":false}} still returns true.
     */
    static boolean setsCastDetection(BomConfiguration bomConfig) {
        if (bomConfig.hasSchema()) {
            Deployment deployment = ((BomConfigurationSchema2)bomConfig).getShipmentDeployment();
            return (deployment != null && deployment.getParameters() != null && deployment.getParameters().has("castdetection"));
        }

        JsonNode node = (bomConfig.getDeployment() == null || bomConfig.getDeployment().isNull()) ? bomConfig.getConfiguration() : bomConfig.getDeployment();

        return (node != null && node.path("settings").has("castdetection"));
    }

    /**
     * The L2 cast detection flag is set after the schema-specific update, so it is the last value
     * this method writes. It applies only to L2 descriptions that are not newer than gen 3.
     */
    public static void updateDescription(final InstrumentDescription description, BomConfiguration bomConfig) {
        if (bomConfig.hasSchema()) {
            DescriptionProcessorSchema2.updateDescription(description, (BomConfigurationSchema2)bomConfig);
        }
        else {
            DescriptionProcessorSchema1.updateDescription(description, bomConfig);
        }

        // L2 specific
        if (description instanceof L2Description && !description.isNewerThanGen3()) {
            ((L2Description)description).setCastDetectionFromConfiguration(setsCastDetection(bomConfig));
        }
    }

    public static void updateFactoryDescription(final InstrumentDescription description, final SFInstrument sfInstrument, BomConfiguration bomConfig) {
        if (bomConfig.hasSchema()) {
            FactoryDescriptionProcessorSchema2.updateDescription(description, sfInstrument, (BomConfigurationSchema2)bomConfig);
        }
        else {
            FactoryDescriptionProcessorSchema1.updateDescription(description, sfInstrument, bomConfig);
        }
    }

    /**
     * Gen4 descriptions are checked by Gen4PartIdentity. Every other description goes through the
     * schema 1 check, whatever the configuration's schema.
     */
    public static void checkShipmentPartCompatibility(InstrumentDescription description, BomConfiguration bomConfig) {
        if (Gen4PartIdentity.appliesTo(description)) {
            Gen4PartIdentity.verify(description, description.getSFDescription(), bomConfig);
        }
        else {
            FactoryDescriptionProcessorSchema1.checkShipmentPartCompatibility(description, bomConfig);
        }
    }
}
