package script;

import java.util.concurrent.TimeUnit;

import main.Logger;

/**
 * The ScriptTimer class handles all of the (different) timers
 */
class ScriptTimer {
	/**
	 * start commandStopwatch
	 */
	public void startCommandTimer(){
		// Starting again overwrites the start time, and nothing is reported for the new interval
		// until the next stop.
		startStopWatch(WHICH_STOPWATCH.COMMANDSTOPWATCH);
	}
	/**
	 * stop commandStopwatch
	 */
	public void stopCommandTimer(){
		stopStopWatch(WHICH_STOPWATCH.COMMANDSTOPWATCH);
	}
	/**
	 * reset commandStopwatch
	 */
	public void resetCommandTimer(boolean includeCumulativeTime){
		// false keeps the cumulative sum so it can span several runs; true sets it back to zero.
		// The total cumulative sum is kept either way.
		resetStopWatch(WHICH_STOPWATCH.COMMANDSTOPWATCH,includeCumulativeTime);
	}
	/**
	 * output commandStopwatch elapsed time
	 */
	public void outputCommandTimeElapsed(String header,boolean timeInBrackets) {
		outputTimeElapsedStopWatch(WHICH_STOPWATCH.COMMANDSTOPWATCH,header,timeInBrackets);
	}
	/**
	 * output commandStopwatch cumulative elapsed time
	 */
	public void outputCommandCumulativeTimeElapsed() {
		outputCumulativeTimeElapsedStopWatch(WHICH_STOPWATCH.COMMANDSTOPWATCH);
	}		
	/**
	 * output commandStopwatch total cumulative elapsed time
	 */
	public void outputTotalCommandCumulativeTimeElapsed() {
		outputTotalCumulativeTimeElapsedStopWatch(WHICH_STOPWATCH.COMMANDSTOPWATCH);
	}		
	/**
	 * start iterationStopwatch
	 */
	public void startIterationTimer(){
		startStopWatch(WHICH_STOPWATCH.ITERATIONSTOPWATCH);
	}
	/**
	 * stop iterationStopwatch
	 */
	public void stopIterationTimer(){
		stopStopWatch(WHICH_STOPWATCH.ITERATIONSTOPWATCH);
	}
	/**
	 * reset iterationStopwatch
	 */
	public void resetIterationTimer(boolean includeCumulativeTime){
		resetStopWatch(WHICH_STOPWATCH.ITERATIONSTOPWATCH,includeCumulativeTime);
	}

	/**
	 * output iterationStopwatch elapsed time
	 */
	public void outputIterationTimeElapsed(String header,boolean timeInBrackets) {
		outputTimeElapsedStopWatch(WHICH_STOPWATCH.ITERATIONSTOPWATCH,header,timeInBrackets);
	}
	
	/**
	 * output iterationStopwatch cumulative elapsed time
	 */
	public void outputIterationCumulativeTimeElapsed() {
		outputCumulativeTimeElapsedStopWatch(WHICH_STOPWATCH.ITERATIONSTOPWATCH);
	}
	/**
	 * start totalStopwatch
	 */
	public void startTotalTimer(){
		startStopWatch(WHICH_STOPWATCH.TOTALSTOPWATCH);
	}
	/**
	 * stop totalStopwatch
	 */
	public void stopTotalTimer(){
		stopStopWatch(WHICH_STOPWATCH.TOTALSTOPWATCH);
	}
	/**
	 * reset totalStopwatch
	 */
	public void resetTotalTimer(boolean includeCumulativeTime){
		resetStopWatch(WHICH_STOPWATCH.TOTALSTOPWATCH,includeCumulativeTime);
	}
	/**
	 * output totalStopwatch elapsed time
	 */
	public void outputTotalTimeElapsed(String header,boolean timeInBrackets) {
		outputTimeElapsedStopWatch(WHICH_STOPWATCH.TOTALSTOPWATCH,header,timeInBrackets);
	}
	
	/**
	 * reset all stopwatches
	 */
	public void resetAll(){
		// Unlike the reset methods above, this also clears each stopwatch's total cumulative time,
		// so every sum starts again from zero.
		_commandStopwatch.resetAll();
		_iterationStopwatch.resetAll();
		_totalStopwatch.resetAll();
	}

	/**
	 * enum for the different stopWatches
	 */
	private enum WHICH_STOPWATCH{
		COMMANDSTOPWATCH,
		ITERATIONSTOPWATCH,
		TOTALSTOPWATCH
	}
	/**
	 * start stopwatch
	 * @param which the stopwatch to start
	 */
	private void startStopWatch(WHICH_STOPWATCH which){
		switch (which){
		case COMMANDSTOPWATCH :
			_commandStopwatch.start();
			break;
		case ITERATIONSTOPWATCH:
			_iterationStopwatch.start();
			break;
		case TOTALSTOPWATCH:
			_totalStopwatch.start();
			break;
		default:
			break;
		} 	
	}
	/**
	 * stop stopwatch
	 * @param which the stopwatch to stop
	 */
	private void stopStopWatch(WHICH_STOPWATCH which){
		switch (which){
		case COMMANDSTOPWATCH :
			_commandStopwatch.stop();
			break;
		case ITERATIONSTOPWATCH:
			_iterationStopwatch.stop();
			break;
		case TOTALSTOPWATCH:
			_totalStopwatch.stop();
			break;
		default:
			break;
		} 	
	}
	/**
	 * reset stopwatch
	 * @param which the stopwatch to reset
	 */
	private void resetStopWatch(WHICH_STOPWATCH which,boolean includeCumulativeTime){
		switch (which){
		case COMMANDSTOPWATCH :
			_commandStopwatch.reset(includeCumulativeTime);
			break;
		case ITERATIONSTOPWATCH:
			_iterationStopwatch.reset(includeCumulativeTime);
			break;
		case TOTALSTOPWATCH:
			_totalStopwatch.reset(includeCumulativeTime);
			break;
		default:
			break;
		} 	
	}

	/**
	 * get elapsed time for stopwatch
	 * @param which the stopwatch to get time 
	 * @return time in milliseconds
	 */
	private long getElapsedTimeInMilliSecondsStopWatch(WHICH_STOPWATCH which){
		// 0 is returned for a constant that has no case below.
		long result = 0;
		switch (which){
		case COMMANDSTOPWATCH :
			result = _commandStopwatch.getElapsedTimeInMilliSeconds();
			break;
		case ITERATIONSTOPWATCH:
			result = _iterationStopwatch.getElapsedTimeInMilliSeconds();
			break;
		case TOTALSTOPWATCH:
			result = _totalStopwatch.getElapsedTimeInMilliSeconds();
			break;
		default:
			break;
		} 	
		return(result);
	}	
	/**
	 * get cumulative elapsed time for stopwatch
	 * @param which the stopwatch to get time 
	 * @return time in milliseconds
	 */
	private long getCumulativeElapsedTimeInMilliSecondsStopWatch(WHICH_STOPWATCH which){
		long result = 0;
		switch (which){
		case COMMANDSTOPWATCH :
			result = _commandStopwatch.getCumulativeElapsedTimeInMilliSeconds();
			break;
		case ITERATIONSTOPWATCH:
			result = _iterationStopwatch.getCumulativeElapsedTimeInMilliSeconds();
			break;
		case TOTALSTOPWATCH:
			result = _totalStopwatch.getCumulativeElapsedTimeInMilliSeconds();
			break;
		default:
			break;
		} 		
		return(result);
	}	
	/**
	 * get total cumulative elapsed time for stopwatch
	 * @param which the stopwatch to get time 
	 * @return time in milliseconds
	 */
	private long getTotalCumulativeElapsedTimeInMilliSecondsStopWatch(WHICH_STOPWATCH which){
		long result = 0;
		switch (which){
		case COMMANDSTOPWATCH :
			result = _commandStopwatch.getTotalCumulativeElapsedTimeInMilliSeconds();
			break;
		case ITERATIONSTOPWATCH:
			result = _iterationStopwatch.getTotalCumulativeElapsedTimeInMilliSeconds();
			break;
		case TOTALSTOPWATCH:
			result = _totalStopwatch.getTotalCumulativeElapsedTimeInMilliSeconds();
			break;
		default:
			break;
		} 		
		return(result);
	}	
	/**
	 * output the elapsed time for stopwatch
	 * @param which the stopwatch to get time 
	 */
	private void outputTimeElapsedStopWatch(WHICH_STOPWATCH which,String header,boolean timeInBrackets) {
		// Only stop updates the elapsed time, so while a stopwatch is running this still shows the
		// interval from the previous start and stop.
		long elapsedTime = getElapsedTimeInMilliSecondsStopWatch(which);
		outputTime(header,elapsedTime,timeInBrackets);
	}
	/**
	 * output the cumulative elapsed time for stopwatch
	 * @param which the stopwatch to get time 
	 */
	private void outputCumulativeTimeElapsedStopWatch(WHICH_STOPWATCH which) {
		// This is the sum since the last reset with includeCumulativeTime set to true.
		long elapsedTime = getCumulativeElapsedTimeInMilliSecondsStopWatch(which);
		String header = "";
		switch (which){
		case COMMANDSTOPWATCH:
			header = "Total time commands:";
			break;
		case ITERATIONSTOPWATCH:
			header = "Cumulative time script runs:";
			break;
		case TOTALSTOPWATCH:
			header =  "Total script run time:";
			break;
		default:
			break;
		}
		outputTime(header,elapsedTime,false);
	}
	/**
	 * output the total cumulative elapsed time for stopwatch
	 * @param which the stopwatch to get time 
	 */
	private void outputTotalCumulativeTimeElapsedStopWatch(WHICH_STOPWATCH which) {
		// This sum survives reset(true) and is cleared only by resetAll.
		long elapsedTime = getTotalCumulativeElapsedTimeInMilliSecondsStopWatch(which);
		String header = "";
		switch (which){
		case COMMANDSTOPWATCH:
			header = "Total cumulative time all commands:";
			break;
		case ITERATIONSTOPWATCH:
			header = "Total cumulative time all iterations:";
			break;
		case TOTALSTOPWATCH:
			header = "Total cumulative script run time:";
			break;
		default:
			break;
		}
		outputTime(header,elapsedTime,false);
	}
	/**
	 * print time to Logger
	 * @param header a header string
	 * @param timeInMilliseconds the time in milliseconds
	 * @param timeInBrackets if true output as (...)
	 */
	private void outputTime(String header,long timeInMilliseconds,boolean timeInBrackets) {
		// The space is always appended, so an empty header still gives a leading space; with
		// brackets the line reads like "Step (12 ms)".
		String output = header+" ";
		if (timeInBrackets)
			output += "(";
		// The getters truncate nanoseconds to whole milliseconds, so any interval under 1,000,000
		// ns arrives here as 0 and is shown as "< 1ms" rather than "0 ms".
		if (timeInMilliseconds == 0){
			output+= "< 1ms";
		}
		else if (timeInMilliseconds < 1000){
			output += String.format("%d ms",timeInMilliseconds);
		}
		else{
			// toSeconds truncates, so the subtraction leaves the remaining milliseconds: 2345 ms
			// gives "2 seconds, 345 ms".
			long seconds =  TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds);
			long milliSeconds = timeInMilliseconds - seconds*1000;
			output += String.format("%d seconds, %d ms",seconds, milliSeconds);
		}
		if (timeInBrackets)
			output += ")";
		Logger.addLine(output);		
	}
	
	/*
	 * the different stopwatches
	 */
	private final Stopwatch _commandStopwatch = new Stopwatch();
	private final Stopwatch _iterationStopwatch = new Stopwatch();
	private final Stopwatch _totalStopwatch = new Stopwatch();

}
