/*
 * Counts failed local-factor attempts for a service provider and turns them into a lock deadline
 * that grows as failures accumulate. isLocked adds this provider's and other providers' failures,
 * groups them into bundles of lockBundleCount and doubles the lock time per completed bundle,
 * keeping the deadline in bundleLockLimit. lastSpFailureCount holds the total seen at the previous
 * evaluation so only newly crossed bundles add time. The state persists through map/unmap or Java
 * serialization.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.PeigCoreExtObjectProfile;
import com.dralenia.tools.Arrays;
import com.dralenia.util.MathUtil;

import java.io.Serializable;

public class PeigLocalFactorTimeLock implements Mapable, Serializable {
	
	private static final long serialVersionUID = 4736826578174656833L;
	private int spFailureCount = 0;
	private int lastSpFailureCount = 0;
	private int otherSpFailureCount = 0;
	/**
	 * Anchor from which lock time is measured; this class sets it only while still negative, or
	 * directly through setLastAttempTime.
	 */
	private long lastAttempTime = -1L;
	private long attempTimeBuffer = -1L;
	private long bundleLockLimit = -1L;
	/**
	 * Base lock duration, scaled by PeigCoreConstants.LOCAL_FACTOR_TIME_CONVERSION before being
	 * added to a millisecond time.
	 */
	private int lockDelay = 3600;
	private int lockBundleCount = 1;

	public void map(MappedObject target) {
		target.add("spFailureCount", spFailureCount);
		target.add("lastSpFailureCount", lastSpFailureCount);
		target.add("otherSpFailureCount", otherSpFailureCount);
		target.add("lastAttempTime", lastAttempTime);
		target.add("attempTimeBuffer", attempTimeBuffer);
		target.add("bundleLockLimit", bundleLockLimit);
		target.add("lockDelay", lockDelay);
		target.add("lockBundleCount", lockBundleCount);
	}
	
	/**
	 * Keys missing from the source keep the current values, so construction or createTimeLock
	 * defaults survive a partial map.
	 */
	public void unmap(MappedObject source) {
		spFailureCount = source.getInt("spFailureCount", spFailureCount);
		lastSpFailureCount = source.getInt("lastSpFailureCount", lastSpFailureCount);
		otherSpFailureCount = source.getInt("otherSpFailureCount", otherSpFailureCount);
		lastAttempTime = source.getLong("lastAttempTime", lastAttempTime);
		attempTimeBuffer = source.getLong("attempTimeBuffer", attempTimeBuffer);
		bundleLockLimit = source.getLong("bundleLockLimit", bundleLockLimit);
		lockDelay = source.getInt("lockDelay", lockDelay);
		lockBundleCount = source.getInt("lockBundleCount", lockBundleCount);
	}
	
	/**
	 * lockBundleCount must be positive because isLocked divides by it; unlike the profile overload
	 * this one applies no fallback.
	 */
	void createTimeLock(int lockDelay, int lockBundleCount) {
		this.lockDelay = lockDelay;
		this.lockBundleCount = lockBundleCount;
	}
	
	void createTimeLock(PeigCoreExtObjectProfile peigExtProfile) {
		if (peigExtProfile.getLfLockDelay() > 0) {
			this.lockDelay = peigExtProfile.getLfLockDelay();
		} else {
			this.lockDelay = 3600;
		}
		if (peigExtProfile.getLfLockBundleCount() > 0) {
			this.lockBundleCount = peigExtProfile.getLfLockBundleCount();
		} else {
			this.lockBundleCount = 1;
		}
	}
	
	void setImplicitFailure() {
		if (lastAttempTime < 0) {
			lastAttempTime = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
		}
		spFailureCount++;
	}
	
	/**
	 * Delay and bundle size come from the provider record matching spid, and withoutLastFailure
	 * leaves the most recent failure out of the total.
	 */
	boolean isLocked(boolean withoutLastFailure, PeigLocalFactorBaseRecord bsr, char[] ownSpid, char[] spid, boolean peigLfFailCountAllProviders) {
		int lockDelay = getLockDelay(bsr, ownSpid, spid, peigLfFailCountAllProviders);
		int lockBundleCount = getLockBundleCount(bsr, ownSpid, spid, peigLfFailCountAllProviders);
		long utcCurrentTimeMillis = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
		// While a lock is in force the call returns at once, so failures made during it are
		// evaluated only after it expires.
		if (utcCurrentTimeMillis < bundleLockLimit) {
			return true;
		}
		int allFailures = 0;
		if(withoutLastFailure) {
			allFailures = spFailureCount + otherSpFailureCount - 1;
		} else {
			allFailures = spFailureCount + otherSpFailureCount;
		}
		int calculatedLockBundle = allFailures / lockBundleCount;
		int lockBundlePosition = allFailures % lockBundleCount;
		int allFailuresCompareValue = allFailures - lastSpFailureCount;
		
		// the lock time doubles with every completed bundle of failures
		double lockPartitionTimes = 0;
		if (allFailuresCompareValue > 0) {
			// Failures that stay inside the bundle reached last time do not lock and leave
			// lastSpFailureCount unchanged; with bundle size 3, going from 1 to 2 failures stays
			// in bundle 0.
			if(calculatedLockBundle == (lastSpFailureCount / lockBundleCount)) {
				return false; // no lock so far
			} else {
				// do lock calculation
				int lockPartitions = (allFailuresCompareValue + lastSpFailureCount % lockBundleCount) / lockBundleCount;
				for (int i = 0; i < lockPartitions; i++) {
					lockPartitionTimes = lockPartitionTimes + MathUtil.pow(2.0, calculatedLockBundle - i - 1.0);
				}
				lockPartitionTimes = lockPartitionTimes * lockDelay;
				if (lastAttempTime < 0) {
					lastAttempTime = utcCurrentTimeMillis;
				}
			}
		} else if (lockBundlePosition > 0) { // same as lastSpFailureCount
			return false; // no lock so far
		} else { // same as last failure count --> lock again
			// With no new failures and the total exactly on a boundary, the current bundle's lock
			// 2^(bundle-1)*lockDelay is applied again, or none in bundle 0.
			if(calculatedLockBundle == 0) {
				lockPartitionTimes = 0;
			} else {
				lockPartitionTimes = MathUtil.pow(2.0, calculatedLockBundle - 1.0) * lockDelay;
			}
		}
		lastSpFailureCount = allFailures;		
				
		// The deadline counts from lastAttempTime rather than now, and the check below keeps the
		// later of the old and new deadlines.
		long newLockTime = (long) (lastAttempTime + (lockPartitionTimes * PeigCoreConstants.LOCAL_FACTOR_TIME_CONVERSION));
		if (newLockTime > bundleLockLimit) {
			bundleLockLimit = newLockTime; 
		}
		
		return utcCurrentTimeMillis < bundleLockLimit;
	}
	
	/**
	 * time until next potential attempt
	 */
	public int getUnlockRemainingTime() {
		long remaining = bundleLockLimit - PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
		// Rounds up to whole seconds, so 1500 ms left gives 2 and a passed deadline gives 0.
		int result = (int) (remaining/1000L);
		if (remaining <= 0) {
			result = 0;
		} else if (remaining % 1000L != 0) {
			result = result + 1;
		}
		return result;
	}

	public long getBundleLockLimit() {
		return bundleLockLimit;
	}

	public int getSpFailureCount() {
		return spFailureCount;
	}
	
	void setSpFailureCount(int spFailureCount) {
		this.spFailureCount = spFailureCount;
	}
	
	void incrementSpFailureCount() {
		spFailureCount++;
	}
	
	void clearSpFailureCount() {
		spFailureCount = 0;
	}
	
	public int getOtherSpFailureCount() {
		return otherSpFailureCount;
	}
	
	void setOtherSpFailureCount(int otherSpFailureCount) {
		this.otherSpFailureCount = otherSpFailureCount;
	}
	
	void clearOtherSpFailureCount() {
		this.otherSpFailureCount = 0;
	}
	
	void incrementOtherSpFailureCount() {
		this.otherSpFailureCount++;
	}
	
	public long getLastAttempTime() {
		return lastAttempTime;
	}
	
	void setLastAttempTime(long lastAttempTime) {
		this.lastAttempTime = lastAttempTime;
	}
	
	/**
	 * A null spid uses this object's delay; otherwise the matching record in bsr supplies it, and
	 * an unknown spid falls back to this object only when counting across all providers or when it
	 * equals ownSpid, else it throws.
	 */
	int getLockDelay(PeigLocalFactorBaseRecord bsr, char[] ownSpid, char[] spid, boolean peigLfFailCountAllProviders) {
		int result = 0;
		if(spid == null) {
			result = lockDelay;
		} else {
			boolean found = false;
			for(PeigLocalFactorProviderRecord sr : bsr.getSpRecordList()) {
				if (Arrays.areEqual(sr.getSpid(), spid)) {
					result = sr.getTimeLock().getLockDelay();
					found = true;
					break;
				}
			}
			if(!found) {
				if(peigLfFailCountAllProviders) {
					result = lockDelay;
				} else {
					if (Arrays.areEqual(ownSpid, spid)) {
						result = lockDelay; 
					} else {
						throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature "); 
					}
				}
			}
		}
		return result;
	}

	/**
	 * Resolves the bundle size through the same spid lookup and fallbacks as getLockDelay.
	 */
	int getLockBundleCount(PeigLocalFactorBaseRecord bsr, char[] ownSpid, char[] spid, boolean peigLfFailCountAllProviders) {
		int result = 0;
		if(spid == null) {
			result = lockBundleCount;
		} else {
			boolean found = false;
			for(PeigLocalFactorProviderRecord sr : bsr.getSpRecordList()) {
				if(Arrays.areEqual(sr.getSpid(), spid)) {
					result = sr.getTimeLock().getLockBundleCount();
					found = true;
					break;
				}
			}
			if(!found) {
				if(peigLfFailCountAllProviders) {
					result = lockBundleCount;
				} else {
					if (Arrays.areEqual(ownSpid, spid)) {
						result = lockBundleCount; 
					} else {
						throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
					} 
				}
			}
		}
		return result;
	}
	
	int getLockDelay() {
		return lockDelay;
	}
	
	int getLockBundleCount() {
		return lockBundleCount;
	}
	
}
