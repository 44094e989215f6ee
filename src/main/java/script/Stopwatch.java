package script;

import java.util.concurrent.TimeUnit;

/**
 * The Stopwatch class is comparable to a stopwatch
 * Note that the times are in nanoSeconds and returned in milliSeconds
 */
class Stopwatch {
	/**
	 * start the stopwatch
	 */
	public void start() {
			_startTime = System.nanoTime();
	}
	/**
	 * stop the stopwatch and set elapsed time
	 */
	public void stop() {
		// Each stop measures from the last start. A second stop without a new start measures from
		// that same start again and adds the result once more.
		_endTime = System.nanoTime();
		setElapsedTime();
	}
	/**
	 * reset _startTime, _endTime and _elapsedTime,
	 * and optionally the cumulative elapsed time
	 */
	public void reset(boolean includeCumulativeTime) {
		// _totalCumulativeElapsedTime is left untouched here; only resetAll clears it.
		_startTime = 0;
		_endTime = 0;
		_elapsedTime = 0;
		if (includeCumulativeTime)
			_cumulativeElapsedTime = 0;
	}
	/**
	 * reset all times
	 */
	public void resetAll(){
		this.reset(true);
		_totalCumulativeElapsedTime = 0;
	}
	
	/**
	 * get the current elapsed time in milliSeconds
	 * @return the elapsed time
	 */
	public long getElapsedTimeInMilliSeconds (){
		// This truncates toward zero, so 1,999,999 ns gives 1 ms.
		return (TimeUnit.NANOSECONDS.toMillis(_elapsedTime));
	}
	/**
	 * get the current cumulative elapsed time in milliSeconds
	 * @return the elapsed time
	 */
	public long getCumulativeElapsedTimeInMilliSeconds (){
		return (TimeUnit.NANOSECONDS.toMillis(_cumulativeElapsedTime));
	}
	/**
	 * get the current total cumulative elapsed time in milliSeconds
	 * @return the elapsed time
	 */
	public long getTotalCumulativeElapsedTimeInMilliSeconds (){
		return (TimeUnit.NANOSECONDS.toMillis(_totalCumulativeElapsedTime));
	}
	/*
	 * calculate elapsed time (since start) and cumulative elapsed time
	 */
	private void setElapsedTime (){
		// nanoTime values only have meaning as a difference. The interval is added to both sums,
		// so each sum grows with every stop until its own reset.
		_elapsedTime = _endTime - _startTime;
		_cumulativeElapsedTime += _elapsedTime;
		_totalCumulativeElapsedTime += _elapsedTime;
	}
	
	private long _startTime = 0;
	private long _endTime = 0;
	private long _elapsedTime = 0;
	private long _cumulativeElapsedTime = 0;
	private long _totalCumulativeElapsedTime = 0;

}
