package com.jalrivio.ruskin.database.sqlite.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataDaoTest {

	@TempDir
	Path dir;

	@Test
	void aRangedSelectReturnsOnlyTheSamplesOfTheRequestedSchedule() {
		ConnectionProvider provider = new ConnectionProvider(dir.resolve("two_schedules.rsk").toString());
		try {
			DataDao dao = new DataDao(provider);
			dao.createTable();
			// Adds the data column for channel 1.
			dao.addColumns(new Integer[] { 1 });
			int[] channels = { 1 };
			for (int scheduleId = 1; scheduleId <= 2; scheduleId++) {
				TreeSet<Sample> samples = new TreeSet<>();
				for (long t = 1_000L; t <= 3_000L; t += 1_000L) {
					// Timestamps are offset by the schedule id, so the two schedules never share
					// one: schedule 1 at 1001, 2001 and 3001; schedule 2 at 1002, 2002 and 3002.
					Sample sample = new Sample(scheduleId, t + scheduleId);
					// Each reading equals its schedule id, so the check below can tell whose
					// samples came back.
					sample.setReading(1, (double) scheduleId);
					samples.add(sample);
				}
				dao.insertSamples(1, scheduleId, samples, channels);
			}

			// 0 to 10 000 ms covers all six samples; only the schedule filter reduces them to
			// three.
			List<Sample> second = dao.selectSampleData(2, channels, 0L, 10_000L);
			assertEquals(3, second.size());
			second.forEach(s -> assertEquals(2.0, s.getReading(1)));
			// -1 asks for every schedule
			assertEquals(6, dao.selectSampleData(-1, channels, 0L, 10_000L).size());
		} finally {
			provider.close();
		}
	}
}
