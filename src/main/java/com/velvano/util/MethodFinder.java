/*
 * Looks up a method by name on a class, preferring one whose parameter types match the given array
 * exactly and otherwise falling back by parameter count. The shorter overloads fill in defaults:
 * no null on a miss and no strict mode. The two-argument form also turns any failure into null.
 */
package com.velvano.util;

import com.sybelix.util.CollectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MethodFinder {
	public static Method findMethod(Class cls, String methodName) {
		try{
			return findMethod(cls, methodName, null);
		}catch(Exception e){
			return null;
		}
	
	}
	public static Method findMethod(Class cls, String methodName, Class<?>[] types)  throws Exception{
		return findMethod(cls, false, methodName, types);
	}
	public static Method findMethod(Class cls, boolean nullOnNoMatch, String methodName,Class<?>[] types)  throws Exception{
		return findMethod(cls, nullOnNoMatch, false,methodName, types);
	}
	public static Method findMethod(Class cls, boolean nullOnNoMatch, boolean strict,  String methodName,
			Class<?>[] types) throws Exception {
		int size = types == null ? 0: types.length;
		Method[] methods = MethodFinder.getAllMethods(cls);
		Method methodSameParamLength = null;
		for (Method m : methods) {
			String name = m.getName();
			if (name.equals(methodName)) {
				int paramsLength = m.getParameterTypes().length;
				
				// The fallback is the first method with the name, replaced by any later one with
				// the wanted parameter count; in strict mode none is kept. Example: wanting two
				// types, foo(int) then foo(int, int) leaves foo(int, int).
				if (size == paramsLength || methodSameParamLength == null) {
					if( !strict){
						methodSameParamLength = m;						
					}								
				}
				// With null types only the fallback can be returned, and it prefers a no-argument
				// method.
				if (types != null
						&& CollectionUtils.arraysEqual(m.getParameterTypes(), types, true)) {
					return m;
				}
			}
		}
		if (methodSameParamLength != null) {
			return methodSameParamLength;
		} else {
			if (nullOnNoMatch){
				return null;
			}
			List<?> typesList = CollectionUtils.listOf(new Object[] { types });
			String message = "Could not find method. Name: " + methodName + " Class: " + cls + "; param types: "
					+ typesList;
			throw new Exception(
					message);
		}
	}
	
	private static Method[] getAllMethods(Class cls) {
		try{
			// getMethods gives public methods, inherited ones included, in no set order, so which
			// same-count overload becomes the fallback can vary; the superclass walk below runs
			// only if this call throws.
			return cls.getMethods();
		}catch(Exception e){
		}
		List<Method> methodList = new ArrayList<>();
		while(cls != null){
			Method[] methods = MethodFinder.getDeclaredOrPublicMethods(cls);
			if(methods != null){
				methodList.addAll(Arrays.asList(methods));
			}
			cls = cls.getSuperclass();
		
			
		}
		Method[] meths = new Method[methodList.size()];
		for(int i = 0; i < meths.length; i++){
			meths[i] = methodList.get(i);
		}
		return meths;
	}

	private static Method[] getDeclaredOrPublicMethods(Class cls){
		Method[] methods = null;
		try{

			methods = cls.getMethods();
		}catch(Exception e){
		}
		if(methods == null){

			try{
			methods = cls.getDeclaredMethods();
			}catch(Exception e){
			}

		}
		return methods;
		
	}
	
	
}
