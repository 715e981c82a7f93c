/*
 * Writes an InstrumentReadingDTO as a flat JSON object whose field names match those the
 * deserializer reads, with the timestamp in OffsetDateTime's ISO-8601 text form.
 */
package com.jalrivio.ruskin.calibration.service.dto;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class InstrumentReadingSerializer extends StdSerializer<InstrumentReadingDTO> {

    private static final long serialVersionUID = -6770085171248480008L;

    protected InstrumentReadingSerializer() {
        this(null);
    }

    protected InstrumentReadingSerializer(Class<InstrumentReadingDTO> t) {
        super(t);
    }

    @Override
    public void serialize(InstrumentReadingDTO dto, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        gen.writeStartObject();
        // Primitive values are boxed here and come out as JSON numbers.
        gen.writeObjectField("id", dto.getId());
        gen.writeObjectField("instrumentId", dto.getInstrumentId());
        gen.writeObjectField("channelIndex", dto.getChannelIndex());
        gen.writeObjectField("sampleReading", dto.getSampleReading());
        gen.writeObjectField("jobId", dto.getJobId());
        // A null timestamp is left out rather than written as JSON null; the deserializer turns
        // both cases into null.
        if (dto.getSampleDateTime() != null) {
            gen.writeObjectField("sampleDateTime", dto.getSampleDateTime().toString());
        }
        
        gen.writeEndObject();
    }
}
