/*
 * Maps Paros front-end module settings between JSON parameter nodes and an
 * L2FactoryParosModuleInformation, in both directions. parse chooses one of three readers from the
 * configuration type string, and each reader copies named fields from the parameters node into the
 * module information. toJsonModel goes the other way and returns pcba and deployment
 * configurations, plus a sensor configuration when a sensor serial is set, each tagged with the
 * module address. Each reader uses JsonNode.get with fixed field names; a missing field returns
 * null, and the asInt or asText call that follows then throws NullPointerException.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosCalibration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.util.ArrayList;
import java.util.List;

public class ParosConfigurationParser {

	/**
	 * Private constructor: the class only exposes static methods.
	 */
	private ParosConfigurationParser() {
	}

	private static void parseDeploymentSettings(L2FactoryParosModuleInformation info, JsonNode node) {

		info.setSensorSettlingTime(node.get("sensorSettlingTime").asInt());
		info.setIntegrationTime(node.get("integrationTime").asInt());
		info.setMeasurementAverage(node.get("measurementAverage").asInt());
	}

	private static void parseParosCalibration(L2FactoryParosModuleInformation info, JsonNode node) {
		// The date text is converted by TimeUtils as Gen4 UTC into a long timestamp.
		long date = TimeUtils.parseInstantFromGen4Utc(node.get("date").asText());
		// Coefficients are stored in index order, a0 at position 0 through a3 at position 3.
		int[] coefficients = { node.get("a0").asInt(), node.get("a1").asInt(), node.get("a2").asInt(),
				node.get("a3").asInt() };

		info.setCalibration(new L2FactoryParosCalibration(coefficients, date));
	}

	private static void parsePcbaSettings(L2FactoryParosModuleInformation info, JsonNode node) {
		info.setCrystalSettlingTime(node.get("crystalSettlingTime").asInt());
		info.setPotSetting(node.get("pot").asInt());
		// The calibration is nested under the "calibration" key inside the pcba parameters.
		parseParosCalibration(info, node.get("calibration"));
	}

	private static void parseSensorSettings(L2FactoryParosModuleInformation info, JsonNode node) {
		// Fields are written onto whatever object getSensorCalibration returns; no new calibration
		// is created here.
		ParosCalibration sensorCalibration = info.getSensorCalibration();
		sensorCalibration.setCalibrationDate(TimeUtils.parseInstantFromGen4Utc(node.get("date").asText()));
		sensorCalibration.setSerial(node.get("serialNumber").asText());
		sensorCalibration.setPressureRange(node.get("pressureRange").asDouble());
		// Coefficients are read as double and narrowed to float.
		sensorCalibration.setU0((float) node.get("u0").asDouble());
		sensorCalibration.setY1((float) node.get("y1").asDouble());
		sensorCalibration.setY2((float) node.get("y2").asDouble());
		sensorCalibration.setY3((float) node.get("y3").asDouble());
		sensorCalibration.setC1((float) node.get("c1").asDouble());
		sensorCalibration.setC2((float) node.get("c2").asDouble());
		sensorCalibration.setC3((float) node.get("c3").asDouble());
		sensorCalibration.setD1((float) node.get("d1").asDouble());
		sensorCalibration.setD2((float) node.get("d2").asDouble());
		sensorCalibration.setT1((float) node.get("t1").asDouble());
		sensorCalibration.setT2((float) node.get("t2").asDouble());
		sensorCalibration.setT3((float) node.get("t3").asDouble());
		sensorCalibration.setT4((float) node.get("t4").asDouble());
		sensorCalibration.setT5((float) node.get("t5").asDouble());
	}

	protected static void parse(L2FactoryParosModuleInformation moduleConfig, PcbaConfiguration pcbaConfig) {

		// Unrecognised types fall through to default and change nothing; a null type throws
		// NullPointerException because this is a string switch.
		switch (pcbaConfig.getType()) {
		case "FE-bpr sensor config":
			parseSensorSettings(moduleConfig, pcbaConfig.getParameters());
			break;
		case "FE-freq pcba config":
			parsePcbaSettings(moduleConfig, pcbaConfig.getParameters());
			break;
		case "FE-freq deployment config":
			parseDeploymentSettings(moduleConfig, pcbaConfig.getParameters());
			break;
		default:
			break;
		}
	}

	protected static List<PcbaConfiguration> toJsonModel(AbstractFEModule module) {

		List<PcbaConfiguration> configs = new ArrayList<>();

		// The module's configuration must be a Paros module information object, or the cast throws
		// ClassCastException.
		L2FactoryParosModuleInformation parosConfiguration = (L2FactoryParosModuleInformation) module
				.getConfiguration();

		configs.add(new PcbaConfiguration("FE-freq pcba config", module.getAddress(),
				parosConfiguration.toJsonNodePcbaConfig()));
		configs.add(new PcbaConfiguration("FE-freq deployment config", module.getAddress(),
				parosConfiguration.toJsonNodeDeploymentConfig()));
		// The sensor entry is skipped when the serial is null, empty or "0", so such a module
		// yields only the pcba and deployment entries.
		if (!StringUtilities.isNullOrEmpty(parosConfiguration.getSensorCalibration().getSerial()) &&
				!parosConfiguration.getSensorCalibration().getSerial().equals("0")) {
			configs.add(new PcbaConfiguration("FE-bpr sensor config", module.getAddress(),
					parosConfiguration.toJsonNodeSensorConfig()));
		}

		return configs;
	}

}
