package com.belraria.oasis.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * OfficialResults logs observed sampled values as a JSON array of result
 * objects through PerfLogger.
 *
 * 1.
 * Pass a testID that unambiguously identifies the test in the run, as well as the goal.
 *
 * 2.
 * Pass the samples, and the type of aggregating value (derived from the samples)
 * that should be recorded: max, min, average, first or last.
 *
 * 3. 
 * Raw data, min, max and standard deviation are only recorded when there is
 * more than one sample.
 *
 */
public class OfficialResults  {
	public enum Type {
		AVERAGE,
		FIRST,
		LAST,
		MAX,
		MIN,
	}
	
	/**
	 * Holds one open array. Each timeResults call appends one object, and log closes, emits and
	 * reopens the array.
	 */
	JSONStringer s = new JSONStringer();
	
	public OfficialResults() {
		try {
			s.array();
		} catch (JSONException e) {
		} 		
	}
	
	/** 
	 * Add a single sample to the official results. This causes the type to be FIRST, and the value the value of the single measurement.
	 * @param testID
	 * @param sample
	 * @param goal
	 */
	public OfficialResults timeResults(String testID, double sample, String goal) {
		// With one sample, only TestID, value and goal are written.
		List<Double> samplesList = new ArrayList<Double>();
		samplesList.add(sample);
		return timeResults(testID,samplesList,Type.FIRST,goal);
	}
	/**
	 * Add a list of samples to the official results
	 * @param testID
	 * @param samples
	 * @param type
	 * @param goal
	 */
	public OfficialResults timeResults(String testID, double[] samples, Type type, String goal) {
		List<Double> samplesList = new ArrayList<Double>();
		for(double sample : samples) {
			samplesList.add(sample);
		}
		return timeResults(testID,samplesList,type,goal);
	}
	/**
	 * internal function to add samples and stuff with real code.
	 * @param testID which test this is, optional (null)
	 * @param samples a dumb "List" of samples. If this is size 0 or 1, the raw data is not sent to the official logs
	 * @param type which kind of officially recorded result value the test desires.
	 * @param goal benchmark goal, optional (null)
	 * @return this to avoid needless JSON syntax while managing 1 test
	 */
	public OfficialResults timeResults(String testID, List<Double> samples,	Type type, String goal) {
		double mean = 0.0;
		double stddev = 0.0;
		// Starting at the extremes lets the first sample replace both. -MAX_VALUE is used because
		// Double.MIN_VALUE is the smallest positive double.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		// 1. Compute the mean,max,min,std deviation in a primitive way
		if(samples.size() > 0) {
			for(double value : samples) {
				mean += value;
				if(value < min) min = value;
				if(value > max) max = value;
			}
			mean /= samples.size();
			double sum_of_squares_of_deltas = 0;
			for(double value : samples) {
				sum_of_squares_of_deltas += Math.pow(value - mean,2);
			}
			// Population deviation, dividing by n. For example, samples 2 and 4 give mean 3,
			// variance (1 + 1) / 2 = 1 and stddev 1.
			double variance = sum_of_squares_of_deltas/samples.size();
			stddev = Math.sqrt(variance);
		} else {
			// An empty list leaves every statistic NaN, so no value key is written for any type.
			mean = Double.NaN;
			stddev = Double.NaN;
			min = Double.NaN;
			max = Double.NaN;
		}
		// 2. Choose the value to record; NaN if there is none
		double value = Double.NaN;
		// FIRST and LAST are guarded so an empty list never reaches get; the other types already
		// hold NaN in that case.
		if(type == Type.AVERAGE) {
			value = mean;
		} else if(type == Type.FIRST && samples.size() > 0) {
			value = samples.get(0);
		} else if(type == Type.LAST && samples.size() > 0) {
			value = samples.get(samples.size()-1);
		} else if(type == Type.MAX) {
			value = max;
		} else if(type == Type.MIN) {
			value = min;
		}
		// 3. Now, if there are only 1 (or 0 values), save space and just record the value since the other stuff doesn't make sense. If there are more then 1, record the value and the other stuff.
		try {
			s.object();
			if(testID != null) s.key("TestID").value(testID);
			// A NaN value is omitted rather than written, since JSONStringer rejects non-finite
			// numbers.
			if(!Double.isNaN(value)) s.key("value").value(value);
			if(goal != null) s.key("goal").value(goal);
			if(samples.size() > 1) {
				// For example, Type.AVERAGE is written as "average".
				s.key("valuetype").value(type.toString().toLowerCase());
				s.key("stddev").value(stddev);
				s.key("min").value(min);
				s.key("max").value(max);
				s.key("samples").value(samples.size());
				s.key("data").value(new JSONArray(samples));
			}
			s.endObject();
		} catch (JSONException e) {
		}
		return this;
	}
	/**
	 * Write the Performance results to the OfficialResults log, and start a new one
	 */
	public void log() {
		try {
			// The fresh stringer is made only after the results reach PerfLogger; a JSONException
			// skips both and is dropped.
			s.endArray();
			String results = s.toString();
			PerfLogger.global.info(results);
			s = new JSONStringer();
			s.array();
		} catch (JSONException e) {
		}		
	}
}
