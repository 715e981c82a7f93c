package com.jalrivio.ruskin.server.glissando.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Glissando API's JSON as the DTOs read and write it: snake_case keys, unknown keys ignored,
 * unset fields left out of requests.
 */
class GlissandoDtoJsonTest {

	/**
	 * A plain mapper with Jackson's defaults. Snake_case keys, tolerance of unknown keys and
	 * leaving out unset fields must therefore come from the DTOs themselves.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Test
	void deploymentReadFromServerAndSentBackAsUpdate() throws Exception {
		// The first stage's "extra" key is unknown and must be ignored. repeat_from is absent
		// while repeat_from_index is given.
		String json = "{\"id\":7,\"name\":\"Cast\",\"repeat\":true,\"continuous\":false,\"iterations\":3,"
				+ "\"repeat_from_index\":1,\"repeat_to\":\"Up\",\"created_by\":\"server\","
				+ "\"stages\":[{\"name\":\"Down\",\"sort_index\":1,\"target_speed\":0.5,\"target_length\":20.0,"
				+ "\"dwell_time\":4.0,\"max_acceleration\":0.2,\"extra\":1},"
				+ "{\"name\":\"Up\",\"sort_index\":2,\"target_speed\":0.8,\"target_length\":0.0,\"dwell_time\":0.0}]}";
		DeploymentResponse deployment = MAPPER.readValue(json, DeploymentResponse.class);
		assertEquals(7, deployment.getId());
		assertTrue(deployment.isRepeat());
		assertEquals(3, deployment.getIterations());
		assertEquals(1, deployment.getRepeatFromIndex());
		assertNull(deployment.getRepeatFrom());
		assertEquals("Up", deployment.getRepeatTo());
		List<DeploymentStage> stages = deployment.getStages();
		assertEquals(2, stages.size());
		assertEquals(20.0, stages.get(0).getTargetLength());
		assertEquals(0.2, stages.get(0).getMaxAcceleration());
		// A missing max_acceleration reads as null, not 0.
		assertNull(stages.get(1).getMaxAcceleration());

		DeploymentRequest request = new DeploymentRequest();
		request.setName(deployment.getName());
		request.setIterations(1);
		request.setStages(stages);
		JsonNode sent = MAPPER.readTree(MAPPER.writeValueAsString(request));
		assertEquals("Cast", sent.get("name").asText());
		// repeat is never set on the request, yet it is still sent, as false.
		assertFalse(sent.get("repeat").asBoolean());
		// a non-repeating update carries no repeat range, and a stage without its own acceleration
		// leaves the server's
		assertFalse(sent.has("repeat_from") || sent.has("repeat_from_index") || sent.has("repeat_to_index"));
		assertEquals(1, sent.get("stages").get(0).get("sort_index").asInt());
		// The acceleration read from the server (0.2) goes back out for this stage only.
		assertTrue(sent.get("stages").get(0).has("max_acceleration"));
		assertFalse(sent.get("stages").get(1).has("max_acceleration"));
	}

	@Test
	void datasetListAndHeader() throws Exception {
		// The nested instrument object reads into its own DTO. Timestamps are kept as the strings
		// received.
		DatasetListResponse list = MAPPER.readValue("{\"count\":1,\"results\":[{\"udi\":\"1234\",\"dataset_label\":\"GL-1\","
				+ "\"instrument\":{\"serial\":\"210001\",\"state\":\"idle\"},\"profile_count\":2,\"sample_count\":480,"
				+ "\"created_at\":\"2024-01-02T03:04:05Z\",\"updated_at\":\"2024-01-02T04:00:00Z\"}]}",
				DatasetListResponse.class);
		DatasetResponse dataset = list.getResults().get(0);
		assertEquals("GL-1", dataset.getDatasetLabel());
		assertEquals("210001", dataset.getInstrument().getSerial());
		assertEquals(2, dataset.getProfileCount());
		assertEquals(480, dataset.getSampleCount());
		assertEquals("2024-01-02T03:04:05Z", dataset.getCreatedAt());

		DatasetHeaderResponse header = MAPPER.readValue("{\"udi\":\"1234\",\"sampling_period\":0.125,"
				+ "\"channels\":[{\"type\":\"cond06\",\"units\":\"mS/cm\",\"label\":\"\"},{\"type\":\"temp09\"}]}",
				DatasetHeaderResponse.class);
		assertEquals(0.125, header.getSamplingPeriod());
		assertEquals(2, header.getChannels().size());
		assertEquals("mS/cm", header.getChannels().get(0).getUnits());
		// A channel without units keeps null.
		assertNull(header.getChannels().get(1).getUnits());
		// With no "results" key the list is null, not empty, so callers have to check for null.
		assertNull(MAPPER.readValue("{}", DatasetListResponse.class).getResults());
	}

	@Test
	void stateReplyKeepsErrorsAndEntanglement() throws Exception {
		// The JSON key is the singular "error", yet it holds a list.
		StateResponse state = MAPPER.readValue("{\"state\":\"fault\",\"error\":[\"Line tension high\"],"
				+ "\"line\":{\"length\":3.0,\"entanglement\":true}}", StateResponse.class);
		assertTrue(state.hasError());
		assertEquals(List.of("Line tension high"), state.getErrors());
		assertTrue(state.getLine().isEntangled());
	}

	@Test
	void configKeepsCreepSpeedAndLineBlocks() throws Exception {
		GlissandoConfig config = new GlissandoConfig();
		CreepSpeed creep = new CreepSpeed();
		creep.setSpeed(0.2);
		creep.setLength(5.0);
		config.setCreepSpeed(creep);
		LineConfig line = new LineConfig();
		line.setLength(300.0);
		line.setDiameter(3.5);
		config.setLineConfig(line);

		String json = MAPPER.writeValueAsString(config);
		JsonNode sent = MAPPER.readTree(json);
		assertEquals(5.0, sent.get("creep_speed").get("length").asDouble());
		assertEquals(3.5, sent.get("line_config").get("diameter").asDouble());
		// only what was set goes out
		assertFalse(sent.has("line_offset") || sent.has("manual_speeds") || sent.has("minimum_windings"));

		GlissandoConfig back = MAPPER.readValue(json, GlissandoConfig.class);
		assertEquals(0.2, back.getCreepSpeed().getSpeed());
		assertEquals(300.0, back.getLineConfig().getLength());
	}

}
