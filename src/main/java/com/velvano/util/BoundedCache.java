/*
 * Holds values under CacheKey keys and drops the least recently used once more than the maximum
 * are held. Each put and each hit stamps its key with the next counter value, so the smallest
 * stamp marks the oldest use; put stores, stamps and then evicts, and remove clears both maps.
 */
package com.velvano.util;

import java.util.HashMap;
import java.util.Map;

public class BoundedCache<V> {	
	private Map<CacheKey, V> entries = new HashMap<>();
	/**
	 * Counter stamps, not clock times, one per key held in entries.
	 */
	private Map<CacheKey, Long> accessTimes = new HashMap<>();	
	private Integer maxSize = null;
	int hits = 0;
	int misses = 0;
	Long accessCounter = 0L;
	private BoundedCache() {
		
	}
	public static BoundedCache withMaxSize(int size){
		BoundedCache cache = new BoundedCache();
		cache.maxSize = size;
		return cache;
	}	

	private void evict() throws Exception{
		if(maxSize == null){
			return;
		}
		CacheKey key = this.findOldestKey();
		// Example with a maximum of 2: put a (stamp 0), put b (1), get a (2), put c (3) leaves
		// three entries, and b, with the smallest stamp, is removed.
		while(size() > this.maxSize){
			remove(key);
		}

	}

	private CacheKey findOldestKey() {
		synchronized(this){
			Long oldestTime = Long.MAX_VALUE;
			CacheKey key = null;
			for(CacheKey k: this.accessTimes.keySet()){
				Long time = this.accessTimes.get(k);
				if(time < oldestTime){
					key = k;
					oldestTime = time;
				}
			}
			return key;
		}
	}
	private synchronized void recordAccess(CacheKey key) {
		if(this.maxSize == null){
			return;
		}
		long time = accessCounter;
		accessCounter++;
		accessTimes.put(key, time);
	}
	public int size() {		
		return this.entries.keySet().size();
	}	
	
	public synchronized void remove(CacheKey key) throws Exception{
		V value = entries.remove(key);
		if(value == null){
			throw new Exception("Nothing to remove: " + key);
		}
		if(this.maxSize == null){
			return;
		}
		Long clockValue = accessTimes.remove(key);
		if(clockValue == null){
			throw new Exception("No time to remove: " + key);
		}
	}
	
	public void put(CacheKey key, V value) throws Exception {	
		
		entries.put(key, value);
		recordAccess(key);
		this.evict();
		
	
	}

	/**
	 * Only hits record an access time, so every key in accessTimes has an entry to evict.
	 */
	public V get(CacheKey key) {
		V value = entries.get(key);
		if(value != null){
			recordAccess(key);
			hits++;
		}else{
			misses++;
		}
		return value;
	}

}
