/*
 * Tracks how long an operation has been running: start() records the current time, complete(int)
 * clears it before the inherited completion is scheduled, and getUptime(), getStartDate() and
 * started() all read that recorded time. A subclass that overrides start() has to call
 * super.start() for its uptime to be tracked.
 */
package async;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AsyncUptimeOp extends AsyncOp
{	
	private DateFormat df = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
	private Date startTime = null;
	
	private final long MS_IN_A_SECOND = 1000;
	private final long MS_IN_A_MINUTE = 1000 * 60;
	private final long MS_IN_AN_HOUR = 1000 * 60 * 60;
	private final long MS_IN_A_DAY = 1000 * 60 * 60 * 24;

	public AsyncUptimeOp(Runnable completion)
	{
		super(completion);
	}
	
	public AsyncUptimeOp()
	{
		super();
	}

	@Override
	public void start()
	{
		startTime = new Date();
	}

	@Override
	public void complete(int status)
	{		
		// Cleared before super.complete so that the completion Runnable already sees started() as
		// false and getUptime() as null.
		startTime = null;
		super.complete(status);
	}

	/**
	 * @return A string representation of the uptime or null
	 *  if operation hasn't started. The format is:  "x days HH:MM:SS" where x is the
	 *  number of days complete. Plural/singular is handled for "day".
	 */
	public String getUptime()
	{
		if(startTime != null)
		{
			Date now = new Date();
			// Elapsed milliseconds are peeled off unit by unit with divide-then-remainder, e.g.
			// 90061000 ms gives 1 day, 1 hour, 1 minute, 1 second and formats as "1 day 01:01:01".
			long diff = now.getTime() - startTime.getTime();
			long numDays =  diff / MS_IN_A_DAY;
			diff = diff % MS_IN_A_DAY;
			long numHours =  diff / MS_IN_AN_HOUR;
			diff = diff % MS_IN_AN_HOUR;
			long numMinutes =  diff / MS_IN_A_MINUTE;
			diff = diff % MS_IN_A_MINUTE;
			long numSeconds =  diff / MS_IN_A_SECOND;
			diff = diff % MS_IN_A_SECOND;
			long numMilliseconds =  diff ;
			StringBuilder result = new StringBuilder();
			// Days are omitted entirely when zero, so an uptime under a day reads just "HH:MM:SS".
			if(numDays > 0) 
			{ 
				result.append(Long.toString(numDays));
				if(numDays > 1)
				{
					result.append(" days ");
				}else{
					result.append(" day ");
				}
			}
			// Hours are padded to two digits only when below ten, so 100 hours never appear here
			// because full days are removed first.
			if(numHours < 10)
			{
				result.append("0");
			}
			result.append(numHours);
			result.append(":");
			if(numMinutes < 10)
			{
				result.append("0");
			}
			result.append(numMinutes);
			result.append(":");
			if(numSeconds < 10)
			{
				result.append("0");
			}
			result.append(numSeconds);
			return  result.toString();
		}
		return null;
	}

	public Date getStartDate(){
		return this.startTime;
	}
	
	public boolean started()
	{
		return startTime != null;
	}
}
