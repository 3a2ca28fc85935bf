/*
 * Static helpers around one shared Gson instance that writes null fields and leaves HTML
 * characters unescaped. GsonString turns an object into JSON. The other methods read JSON back
 * into a bean, a List of a given class, a Map, or a List of Maps. For lists, the element class is
 * wrapped in ParameterizedTypeImpl so that Gson sees List<cls> despite generic erasure.
 */
package com.miui.powerkeeper.logsystem.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * com.google.code.gson 的工具类，数据转换
 */
public class GsonUtils {
	public final static String TAG = "LS-GsonUtils";
	/**
	 * 使用 Gson 三步骤
	 * 1，创建 GsonBuilder 对象，设置参数
	 * 2，构建 Gson 对象，
	 * 3，开始解析
	 */
	
	/** 单例 Gson */
	private static final Gson sGson = new GsonBuilder()
            .serializeNulls() // 设置 null 属性也输出
            .disableHtmlEscaping() //对 HTML 标签不进行转义
            .create();

	/** 空构造 */
	private GsonUtils() {}

	/** 解析成 json 字符串 */
	public static String GsonString(Object object) {

		String gsonString = null;

		if (null != sGson) {
			gsonString = sGson.toJson(object);
		}
		return gsonString;
	}

	/** 解析成一个 bean */
	public static <T> T GsonToBeanSafety(String gsonString, Class<T> cls) {
		// Any parse exception is logged and swallowed, so malformed input yields null.
		T t = null;
		try{
			t = sGson.fromJson(gsonString,cls);
		}catch(Exception e){
			Log.d(TAG,e.toString());
		}
		return t;
	}

	/** 解析成数组 List */
	public static <T> List<T> GsonToList(String gsonString, Class<T> cls) {
		List<T> list = null;

		if (null != sGson) {
			// 解析带泛型的类型，需要传入 Type
			Type type = new ParameterizedTypeImpl(cls);
			list = sGson.fromJson(gsonString, type);
		}
		return list;
	}

	/** 解析成数组 List<Map> */
	public static <T> List<Map<String, T>> GsonToListMaps(String gsonString) {
		List<Map<String, T>> list = null;

		if (null != sGson) {

			list = sGson.fromJson(gsonString,new TypeToken<List<Map<String, T>>>() {
            }.getType());

		}
		return list;
	}

	/** 解析成 Map */
	public static <T> Map<String, T> GsonToMaps(String gsonString) {
		Map<String, T> map = null;
		if (null != sGson) {
			map = sGson.fromJson(gsonString, new TypeToken<Map<String, T>>() {}.getType());
		}
		return map;
	}

    public static Gson getGson(){
        return sGson;
    }

    /**
     * Same as the String overload, but reads from a JsonArray that is already parsed.
     */
    public static <T> List<T> GsonToList(JsonArray gsonObj, Class<T> cls){
        List<T> list = null;
        if( null != sGson){
            Type type = new ParameterizedTypeImpl(cls);
            list = sGson.fromJson(gsonObj, type);
        }
        return list;
    }

	public static <T> Map<String, T> GsonToMaps(Object object) {
		Map<String, T> map = null;
		if (null != sGson) {
			// Round-trips the object through JSON into a raw Map. The values take Gson's default
			// untyped forms, with numbers as Double and nested objects as maps.
			map =  sGson.fromJson(GsonString(object),Map.class);
		}
		return map;
	}

	/** 为我们要解析的类型创建 Type， 重写 ParameterizedType 所需的方法  */
	private static class ParameterizedTypeImpl implements ParameterizedType {
		
		/**
		 * Element class, reported as the single type argument of List.
		 */
		Class clazz;

		public ParameterizedTypeImpl(Class clz) {
			clazz = clz;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { clazz };
		}

		@Override
		public Type getOwnerType() {
			// List is a top-level type, so there is no owner type.
			return null;
		}

		@Override
		public Type getRawType() {
			return List.class;
		}
	}
}
