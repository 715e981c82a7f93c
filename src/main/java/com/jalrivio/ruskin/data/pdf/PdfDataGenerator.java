/*
 * Static helpers that turn device configuration model objects into PdfTable cells, mostly as
 * alternating name and value cells built by PdfDocument.addRecord. Each add method appends to the
 * table it receives and returns that same table, so calls can be chained. Cells fill rows in the
 * order they are added, which is why blank cells are inserted as padding between items.
 * createTable and createPcbaTable build new tables with a spanning title row and a header row, and
 * the channel lookups search the PCBA list for the board that lists a given channel.
 */
package com.jalrivio.ruskin.data.pdf;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.model.Config;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.Group;
import com.jalrivio.ruskin.data.configuration.json.model.InternalPower;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.configuration.json.model.Power;
import com.jalrivio.ruskin.data.configuration.json.model.Settings;
import com.jalrivio.ruskin.data.logger2.commandset.State;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PdfDataGenerator {

  protected static PdfTable addChannelGroupData(PdfTable table, Group[] groups) {
    // Each group adds an optional label pair, then the channel list pair printed in
    // Arrays.toString form such as [1, 2], then two empty cells; neither the array nor its groups
    // may be null.
    Arrays.stream(groups).forEach(g -> {
      if (!StringUtilities.isNullOrEmpty(g.getLabel())) {
        table.addCell(PdfDocument.addRecord("label"));
        table.addCell(PdfDocument.addRecord(g.getLabel()));
      }
      table.addCell(PdfDocument.addRecord("channellist"));
      table.addCell(PdfDocument.addRecord(Arrays.toString(g.getChannelList())));
      table.addCell(PdfDocument.addRecord(""));
      table.addCell(PdfDocument.addRecord(""));
    });
    return table;
  }

  protected static PdfTable addConfigurationData(PdfTable table, Config[] configs) {
    // Uses the same cell pattern as addChannelGroupData, but with each config's schedule list.
    Arrays.stream(configs).forEach(c -> {
      if (!StringUtilities.isNullOrEmpty(c.getLabel())) {
        table.addCell(PdfDocument.addRecord("label"));
        table.addCell(PdfDocument.addRecord(c.getLabel()));
      }
      table.addCell(PdfDocument.addRecord("schedulelist"));
      table.addCell(PdfDocument.addRecord(Arrays.toString(c.getScheduleList())));
      table.addCell(PdfDocument.addRecord(""));
      table.addCell(PdfDocument.addRecord(""));
    });
    return table;
  }

  protected static PdfTable addParameterData(PdfTable table, JsonNode parameterNode) {
    // Jackson converts the node to a string map, and its entries are written in the map's
    // iteration order with the keys unchanged.
    Map<String, String> parameters = new ObjectMapper().convertValue(parameterNode, new TypeReference<Map<String, String>>() {
    });
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      table.addCell(PdfDocument.addRecord(entry.getKey()));
      table.addCell(PdfDocument.addRecord(entry.getValue()));
    }
    return table;
  }

  protected static PdfTable addPowerData(PdfTable table, Power power) {
    // A null power adds nothing; when power is present, both its internal and external parts are
    // read without null checks, so both must be set.
    if (power == null) {
      return table;
    }
    InternalPower internalPower = power.getInternal();
    table.addCell(PdfDocument.addRecord("Internal battery cell format"));
    table.addCell(PdfDocument.addRecord(internalPower.getCellFormat()));

    table.addCell(PdfDocument.addRecord("Internal battery type"));
    table.addCell(PdfDocument.addRecord(internalPower.getBatteryType()));

    table.addCell(PdfDocument.addRecord("Internal battery cell count"));
    table.addCell(PdfDocument.addRecord(String.valueOf(internalPower.getCellCount())));

    table.addCell(PdfDocument.addRecord("External battery type"));
    table.addCell(PdfDocument.addRecord(power.getExternal().getBatteryType()));
    return table;
  }

  protected static PdfTable addSamplingData(PdfTable table, Deployment deployment) {
    table.addCell(PdfDocument.addRecord("enable"));
    table.addCell(PdfDocument.addRecord(State.getState(deployment.isEnabled())));
    table.addCell(PdfDocument.addRecord("storage"));
    table.addCell(PdfDocument.addRecord(deployment.getData().getStorage()));
    // The start time row appears only when a deployment date-time is set. The enable, storage and
    // gate rows are always written, so getData() must be non-null.
    if (Objects.nonNull(deployment.getDeploymentDateTime())) {
      table.addCell(PdfDocument.addRecord("starttime"));
      table.addCell(PdfDocument.addRecord(deployment.getDeploymentDateTime()));
    }
    table.addCell(PdfDocument.addRecord("gate"));
    table.addCell(PdfDocument.addRecord(deployment.getGate()));
    return table;
  }

  protected static PdfTable addScheduleData(PdfTable table, Deployment deployment) {
    Arrays.stream(deployment.getSchedules()).forEach(s -> {
      // A labelled schedule first adds two empty cells as a separator, then its label pair.
      if (!StringUtilities.isNullOrEmpty(s.getLabel())) {
        table.addCell(PdfDocument.addRecord(""));
        table.addCell(PdfDocument.addRecord(""));
        table.addCell(PdfDocument.addRecord("label"));
        table.addCell(PdfDocument.addRecord(s.getLabel()));
      }
      table.addCell(PdfDocument.addRecord("mode"));
      table.addCell(PdfDocument.addRecord(s.getMode()));
      table.addCell(PdfDocument.addRecord("stream"));
      table.addCell(PdfDocument.addRecord(s.getStream()));
      table.addCell(PdfDocument.addRecord("storage"));
      table.addCell(PdfDocument.addRecord(s.getStore()));
      // Parameters go through a raw Map conversion. Keys are lower-cased (for example, Interval
      // becomes interval), and values are printed with String.valueOf.
      Map<String, String> parameters = new ObjectMapper().convertValue(s.getParameters(), Map.class);
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        table.addCell(PdfDocument.addRecord(entry.getKey().toLowerCase()));
        table.addCell(PdfDocument.addRecord(String.valueOf(entry.getValue())));
      }
      // The grouplist row is written only when the schedule has a group list.
      if (s.getGroupList() != null) {
        table.addCell(PdfDocument.addRecord("grouplist"));
        table.addCell(PdfDocument.addRecord(Arrays.toString(s.getGroupList())));
      }
    });
    return table;
  }

  protected static PdfTable addSettingsData(PdfTable table, Settings settings) {
    // The confirmation and prompt rows are always present. Each remaining setting appears only
    // when it is set: non-null, or non-empty for the sensor power string.
    table.addCell(PdfDocument.addRecord("confirmation"));
    table.addCell(PdfDocument.addRecord(State.getState(settings.isConfirmationEnabled())));
    table.addCell(PdfDocument.addRecord("prompt"));
    table.addCell(PdfDocument.addRecord(State.getState(settings.isPromptEnabled())));
    if (settings.getPollPowerOffDelay() != null) {
      table.addCell(PdfDocument.addRecord("Poll power off delay"));
      table.addCell(PdfDocument.addRecord(String.valueOf(settings.getPollPowerOffDelay())));
    }
    if (!StringUtilities.isNullOrEmpty(settings.getSensorPowerAlwaysOn())) {
      table.addCell(PdfDocument.addRecord("Sensor power always on"));
      table.addCell(PdfDocument.addRecord(settings.getSensorPowerAlwaysOn()));
    }
    if (settings.getInputTimeout() != null) {
      table.addCell(PdfDocument.addRecord("Input timeout"));
      table.addCell(PdfDocument.addRecord(String.valueOf(settings.getInputTimeout())));
    }
    if (settings.getFeMaxErrors() != null) {
      table.addCell(PdfDocument.addRecord("FE max errors"));
      table.addCell(PdfDocument.addRecord(String.valueOf(settings.getFeMaxErrors())));
    }
    if (settings.getFeRetries() != null) {
      table.addCell(PdfDocument.addRecord("FE retries"));
      table.addCell(PdfDocument.addRecord(String.valueOf(settings.getFeRetries())));
    }
    if (settings.getFeOffTime() != null) {
      table.addCell(PdfDocument.addRecord("FE off time"));
      table.addCell(PdfDocument.addRecord(String.valueOf(settings.getFeOffTime())));
    }
    return table;
  }

  protected static PdfTable createPcbaTable(Pcba[] pcbas) {
    float[] colsWidth = {1.0f, 1.3f, 1.0f, 1.0f};
    String[] colNames = {"Serial", "Part", "Type", "Firmware"};
    PdfTable table = createTable("PCBA", colsWidth, colNames, 2.0f);
    // With no PCBAs, the table still has its title row and header row.
    if (pcbas == null) {
      return table;
    }
    // Only PCBAs with a non-blank serial and a part with a non-blank number are listed, and
    // getNumber must not be null whenever a part exists. Each board kept adds four cells, one full
    // row under the four headers, and its firmware must be non-null.
    Arrays.stream(pcbas)
        .filter(p -> (p.getSerialNumber() != null && !p.getSerialNumber().isBlank()) && ((p.getPart() != null && !p.getPart().getNumber().isBlank())))
        .forEach(pcba -> {
          table.addCell(PdfDocument.addRecord(pcba.getSerialNumber()));
          String partNumber = pcba.getPart().getNumber();
          String partRevision = pcba.getPart().getRevision();
          // The revision is appended with the literal "rev" between the two values: part number
          // A100 with revision 3 prints A100rev3, and without a revision only the number prints.
          table.addCell(PdfDocument.addRecord(!StringUtilities.isNullOrEmpty(partRevision) ? String.join("rev", List.of(partNumber, partRevision)) : partNumber));
          table.addCell(PdfDocument.addRecord(pcba.getFirmware().getType()));
          table.addCell(PdfDocument.addRecord(pcba.getFirmware().getVersion()));
        });

    return table;
  }

  protected static PdfTable createTable(String title, float[] colsWidth, String[] colNames, float bottomPadding) {
    PdfTable table = new PdfTable(colsWidth);
    //Start with title row  
    PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell(title, bottomPadding);
    // The title cell spans every column, so the header cells that follow start a fresh row;
    // colNames should match the column count to fill that row exactly.
    section.setColspan(colsWidth.length);
    table.addCell(section);

    Arrays.stream(colNames).forEach(n -> {
      PdfTableCell cell = PdfTableCell.getLeftMiddleColumnCell(n, 2.0f);
      table.addCell(cell);
    });
    return table;
  }

  protected static String getPcbaSerialForChannel(String channelLabel, Pcba[] pcbas) {
    // Returns the serial of the first PCBA whose channel list contains the label, or an empty
    // string if none does; every PCBA needs a non-null channel list.
    return Arrays.stream(pcbas)
        .filter(p -> Arrays.asList(p.getChannelList()).contains(channelLabel))
        .map(p -> p.getSerialNumber())
        .findFirst().orElse("");
  }

  protected static String getPcbaFirmwareForChannel(String channelLabel, Pcba[] pcbas) {
    // Runs the same search as getPcbaSerialForChannel but returns the firmware version of the
    // first matching board, or an empty string.
    return Arrays.stream(pcbas)
        .filter(p -> Arrays.asList(p.getChannelList()).contains(channelLabel))
        .map(p -> p.getFirmware().getVersion())
        .findFirst().orElse("");
  }

  protected static boolean isChannelOn(Deployment deployment, String channelLabel) {
    // Any non-null configs array makes every channel count as on, whatever its label; otherwise a
    // channel is on only if some group lists it.
    if (deployment.getConfigs() != null) {
      return true;
    }
    return Arrays.stream(deployment.getGroups())
        .anyMatch(g -> Arrays.asList(g.getChannelList()).contains(channelLabel));
  }
}
