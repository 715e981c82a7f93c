/*
 * Hand-run check that calls the three Connection lookups against a fixed service address and
 * prints the results: first the current job, then all jobs, then the current status. A null
 * current job or status prints a message instead. The job list is iterated directly, so it must
 * not be null.
 */
package com.jalrivio.ruskin.calibration.internal.test;

import com.jalrivio.ruskin.calibration.odo.Connection;
import com.jalrivio.ruskin.calibration.odo.Job;
import com.jalrivio.ruskin.calibration.odo.Status;

import java.util.List;

public class Test {

	public static void main(String[] args) {
		outputCurrentJob();

		outputAllJobs();
		
		outputCurentStatus();

	}
	
	private static void outputAllJobs() {
		List<Job> list = Connection.retriveAllJobs("https://service.example/api/v0/");
		for (Job job : list) {
			System.out.println(job.getJob());
		}
	}

	private static void outputCurentStatus() {
		Status status = Connection.retriveCurrentStatus("https://service.example/api/v0/");
		if (status != null) {
			System.out.println(status.getId());
		} else {
			System.out.println("System is not currently Running");
		}
	}

	private static void outputCurrentJob() {
		Job job = Connection.retriveCurrentJob("https://service.example/api/v0/");
		if (job == null) {
			System.out.println("No current Job!!");
		} else {
			System.out.println(job.getJob());
		}
	}


}
