/*
 * Writes a double matrix and a char array to /tmp/filter.mat with JMatIO, then reads the file back
 * through a filter naming only doublearr and prints how many arrays were loaded.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jmatio.io.MatFileFilter;
import com.jmatio.io.MatFileReader;
import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class MatlabTest {

	public static void main(String[] args) throws FileNotFoundException, IOException {

		double[] doubleArr = { 1.3, 2, 3, 4, 5, 6 };
		// Six values split into 3 rows give a 3x2 matrix.
		MLDouble mlArray = new MLDouble("doublearr", doubleArr, 3);

		MLChar mlCharArray = new MLChar("dummy", "I am dummy");

		ArrayList<MLArray> mlArrayList = new ArrayList<>();
		mlArrayList.add(mlArray);
		mlArrayList.add(mlCharArray);
		System.out.println("hello");
		new MatFileWriter("/tmp/filter.mat", mlArrayList);

		// Read back only the double array
		MatFileFilter matFileFilter = new MatFileFilter();
		matFileFilter.addArrayName("doublearr");

		// The filter limits reading to the arrays it names, so the char array is skipped.
		MatFileReader mfr = new MatFileReader("/tmp/filter.mat", matFileFilter);

		Map<String, MLArray> content = mfr.getContent();
		System.out.println("length: " + content.size());

	}

}
