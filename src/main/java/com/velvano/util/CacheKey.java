/*
 * Builds a map key from an argument list: equality compares the arrays element by element, and the
 * hash comes from a string of the element hash codes.
 */
package com.velvano.util;

import java.util.Arrays;

public class CacheKey {
	private String key;
	Object[]params;
	public CacheKey(){
	}
	public CacheKey(Object[] objects) {		
		this.setParams(objects);
		
	}
	private void computeKey() {
		StringBuilder b = new StringBuilder();
		for(int i =0;i < params.length;i++){
			Object p = params[i];
			if( b.length() > 0){
				b.append("_");
			}
			// Example: of(1, null, "x") gives "1_null_120"; equal elements have equal hash codes,
			// so equal keys hash alike.
			b.append(p == null ? "null" : p.hashCode());				
		}
		this.key = b.toString();
	}

	

	public static CacheKey of(Object...params){
		return new CacheKey(params);
	}
	public void setParams(Object[] params){
		this.params = params;
		this.computeKey();
	}

	
	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		CacheKey other =(CacheKey)obj;

	
		if(!Arrays.equals(this.params, other.params)){
			return false;
		}
		return true;
		
	}
	@Override
	public int hashCode() {		
		return this.key.hashCode();
	}
}
