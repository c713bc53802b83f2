/*
 * Matches GuardRetentionInfo items against an optional CU and LDEV number. A value of -1 in either
 * field means any value, so the no-argument constructor accepts every item.
 */
package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.GuardRetentionInfo;

import java.util.logging.Level;

public class GuardRetentionInfoComparator<E extends GuardRetentionInfo> implements HitachiCacheComparator<E>
{
	final short cu, ldev;
	private boolean returnAll;
	
	public GuardRetentionInfoComparator()
	{
		this((short)-1, (short) -1);
	}
	
	public GuardRetentionInfoComparator(final short cu, final short ldev)
	{
		this.cu = cu;
		this.ldev = ldev;
	}	
	
	public GuardRetentionInfoComparator(final short cu)
	{
		this(cu, (short)-1);
	}
	
	@Override
	public boolean isMatch(final E compared)
	{
		boolean ret = true;
		
		// For example, cu 3 with ldev -1 accepts any item whose CU is 3, whatever its LDEV.
		if (ret && (-1 != cu) && (compared.getCU() != cu)) ret = false;
		if (ret && (-1 != ldev) && (compared.getLdev() != ldev)) ret = false;
		
		// Matches are logged at FINEST and rejections at the more visible FINE.
		mLogger.log(ret ? Level.FINEST : Level.FINE, "GuardRetentionInfoComparator returning {0} for GuardRetention {1}", new Object[]{ret, compared});
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("GuardRetentionInfoComparator [returnAll=");
		builder.append(returnAll);
		
		if(-1 != cu)
		{
			builder.append(", cu=");
			builder.append(cu);
		}
		
		if(-1 != ldev)
		{
			builder.append(", ldev=");
			builder.append(ldev);
		}
		builder.append("]");
		return builder.toString();
	}
}
