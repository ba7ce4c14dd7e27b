/*
 * Copies values from a JSONObject into an existing object by reflection. toBean walks the target's
 * declared fields from its own class up through its superclasses, and matches decides which fields
 * take part. For each field, doWith derives a JSON key and a setter name, removes that key from
 * the source, converts the value with opt and getStandardValue, then applies it through the setter
 * or, for annotated fields, directly. Nested JSON objects become new instances filled the same
 * way; arrays, collections and maps are built element by element. The source object is consumed,
 * and values that fail to convert or apply leave their field unchanged.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one source/target pair plus naming options, and serves as both the field
 * filter and the per-field callback for doWithFields.
 */
public class JSONToBean implements FieldFilter,FieldCallback {

	/**
	 * Only text left after trim() counts, so null, "" and "  " all give false.
	 */
	public static boolean hasText(String str) {
		return str != null && !"".equals(str.trim());
	}

	public static boolean isNotBlank(String str) {
		return hasText(str);
	}

	public static boolean isBlank(String str) {
		return !hasText(str);
	}

	public final static Pattern UPCASE_PT = Pattern.compile("[A-Z]");

	public final static Pattern LOWCASE_PT = Pattern.compile("[a-z]");

	public static String camel2underLine(String res) {
		return camel2split(res, "_");
	}

	/**
	 * Each ASCII capital is replaced by splitStr and its lowercase form, so "userName" with "_"
	 * gives "user_name"; a leading capital also gets the prefix, so "Name" gives "_name".
	 */
	public static String camel2split(String res, String splitStr) {
		if (res == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Matcher mc = UPCASE_PT.matcher(res);
		while (mc.find()) {
			mc.appendReplacement(sb, splitStr + mc.group().toLowerCase());
		}
		mc.appendTail(sb);
		return sb.toString();
	}

	public static String underLine2camel(String res) {
		return split2camel(res, "_");
	}

	/**
	 * splitReg is a regular expression; the first piece is kept as it is and later pieces get an
	 * upper-case first letter, so "user_name" gives "userName" and "_name" gives "Name".
	 */
	public static String split2camel(String res, String splitReg) {
		if (res == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		String[] ss = res.split(splitReg);
		sb.append(ss[0]);
		for (int i = 1; i < ss.length; i++) {
			sb.append(firstUpper(ss[i]));
		}
		return sb.toString();
	}

	public static String firstUpper(String s) {
		if (s == null || s.length() < 1) {
			return s;
		}
		char[] cs = s.toCharArray();
		cs[0] = ("" + cs[0]).toUpperCase().charAt(0);
		return new String(cs);
	}

	public String firstLower(String s) {
		if (s == null || s.length() < 1) {
			return s;
		}
		char[] cs = s.toCharArray();
		cs[0] = ("" + cs[0]).toLowerCase().charAt(0);
		return new String(cs);
	}

	/**
	 * Source of the values; doWith removes each key it maps, so keys still present afterwards were
	 * not used.
	 */
	private JSONObject res;

	private Object xbean;
	
	public JSONToBean(JSONObject res,Object xbean){
		this.res = res;
		this.xbean = xbean;
	}
	public void toBean(){
		toBean(null,this,this);
	}
	/**
	 * supclazz is the last class whose fields are read; null or a class outside the hierarchy
	 * means reading continues up to, but not including, Object.
	 */
	public void toBean(Class supclazz,FieldFilter ff,FieldCallback fc){
		Class targetClass = xbean.getClass();
        doWithFields(targetClass,supclazz,fc,ff);
	}
	
	/**
	 * Subclass fields are visited before superclass fields, and since doWith removes each key,
	 * only the first field mapped to a key receives its value.
	 */
	public static void doWithFields(Class<?> clazz,Class<?> supclazz,FieldCallback fc,FieldFilter ff) throws IllegalArgumentException {

		Class<?> targetClass = clazz;
		do {
			Field[] fields = targetClass.getDeclaredFields();
			for (Field field : fields) {
				if (ff != null && !ff.matches(field)) {
					continue;
				}
				try {
					fc.doWith(field);
				}
				catch (IllegalAccessException ex) {
					throw new IllegalStateException("Shouldn't be illegal to access field '" + field.getName() + "': " + ex);
				}
			}
			if(targetClass==supclazz){
				return;
			}
			targetClass = targetClass.getSuperclass();
		}
		while (targetClass != null && targetClass != Object.class);
	}

	public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {

		String fieldName = field.getName();
		// iglist is one string matched by substring, so a field named "id" is also skipped when
		// the list is "uid,age".
		if(iglist!=null && iglist.contains(fieldName)){
			return;
		}
		XBeanFieldAtt xfa = field.getAnnotation(XBeanFieldAtt.class);
		String key = null;
		String smethod =null;
		Class<?> fieldType = field.getType();
		Class<?> tt = null;
		boolean isForceField = false;
		// An annotation can supply the key, setter name and setter parameter type; any blank one
		// falls back to the derived default.
		if(xfa!=null){
			smethod = xfa.targetSetMethod();
			key = xfa.alias();
			tt = xfa.setType();
			isForceField = true;
		}
		if(isBlank(key)){
			key = toUnderLine ? camel2underLine(fieldName) : fieldName;
		}
		if(isBlank(smethod)){
			// A boolean field "isOpen" uses setter "setOpen". Its key "isOpen" (or "is_open") becomes "open"
			// unless an annotation forced the mapping.
			if((Boolean.class.equals(fieldType)||boolean.class.equals(fieldType)) && fieldName.startsWith("is") && fieldName.length()>2){
				fieldName = fieldName.substring(2);
				if(!isForceField && key.startsWith("is") && key.length()>2){
					key = key.substring(key.startsWith("is_") ? 3 : 2);
					key = firstLower(key);
				}
			}
			// For example "userName" becomes "setUserName", and a boolean "isOpen" becomes
			// "setOpen".
			smethod = SET + firstUpper(fieldName);
		}
		// A missing or Object setType means the setter is looked up with the field's own type.
		if(tt==null || tt==Object.class){
			tt = fieldType;
		}
		Object o = null;
		try {
			if(!res.has(key)){
				return;
			}
			// The key is removed before conversion, so it is consumed even when conversion fails.
			Object result = res.remove(key);
			if(result!=null){
				// A value already of the field's exact class is used unconverted; JSON null leaves
				// o null, which is passed to the setter.
				if(result.getClass()==fieldType){
					o = result;
				}else if (!JSONObject.NULL.equals(result)) {
					o = opt(result,fieldType,field);
				}
			}
		} catch (Exception e) {
			// a value that can't be converted leaves the field as it is
			return;
		}
		try {
			// The parameter type must match exactly, so a setter taking Integer is not found for
			// an int field.
			Method mt = findMethod(xbean.getClass(),smethod, new Class[]{tt});
			if(mt!=null){
				// The accessibility flag is put back after the call; any failure while setting is
				// dropped and the field keeps its value.
				boolean accessible = mt.isAccessible();
				makeAccessible(mt);
				invokeMethod(mt, xbean,o);
				mt.setAccessible(accessible);
			} else if(isForceField){
				boolean accessible = field.isAccessible();
				makeAccessible(field);
				setField(field,xbean,o);
				field.setAccessible(accessible);
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Scalar types are converted by getStandardValue; only when that gives null are the structural
	 * cases tried, and a value fitting none of them is returned as it is.
	 */
	public static Object opt(Object o,Class ctype,Field field) throws JSONException, InstantiationException, IllegalAccessException{
		Object st = getStandardValue(ctype, o);
		if (st == null) {
			if (ctype.isArray() && o instanceof JSONArray) {
				Class type = ctype.getComponentType();
				int len = ((JSONArray) o).length();
				Object array = Array.newInstance(type, len);
				for(int i=0;i<len;i++){
					Array.set(array,i,opt(((JSONArray) o).get(i),type,field));
				}
				st = array;
			} else if (Collection.class.isAssignableFrom(ctype) && o instanceof JSONArray) {
				Collection c =null;
				// Interface types get an ArrayList or HashSet; concrete types need a public
				// no-argument constructor.
				if(ctype.isInterface()){
					if(ctype.isAssignableFrom(List.class)){
						c = new ArrayList();
					} else if(ctype.isAssignableFrom(Set.class)){
						c = new HashSet();
					}
				} else {
					c = (Collection) ctype.newInstance();
				}
				// The element type comes from the field's generic type even for nested values; a
				// raw collection field stays empty.
				Type fieldType = field.getGenericType();
				if (fieldType instanceof ParameterizedType) {
					Class type = (Class) ((ParameterizedType) fieldType)
							.getActualTypeArguments()[0];
					int len = ((JSONArray) o).length();
					for(int i=0;i<len;i++){
						c.add(opt(((JSONArray) o).get(i),type,field));
					}
				}
				st = c;
			} else if (Map.class.isAssignableFrom(ctype) && o instanceof JSONObject) {
				Map m =null;
				if(ctype.isInterface()){
					m = new HashMap();
				} else {
					m = (Map) ctype.newInstance();
				}
				Type fieldType = field.getGenericType();
				if (fieldType instanceof ParameterizedType) {
					// Key and value types are the field's two type arguments; with a raw Map field
					// the map stays empty and the source is not emptied.
					Class type = (Class) ((ParameterizedType) fieldType).getActualTypeArguments()[0];
					Class type2 = (Class) ((ParameterizedType) fieldType).getActualTypeArguments()[1];
					// entries are consumed from the source object until it is empty
					while(((JSONObject) o).keys().hasNext()){
						// A fresh key iterator is taken each pass because the previous key was
						// just removed.
						Object k = ((JSONObject) o).keys().next();
						Object v = ((JSONObject) o).remove(k.toString());
						k = opt(k,type,field);
						v = opt(v,type2,field);
						m.put(k, v);
					}
				}
				st = m;
			} else if(o instanceof JSONObject){
				// A nested object is filled with default settings: no underscore keys, no ignore
				// list, no package prefix.
				Object x = ctype.newInstance();
				JSONObject o1 = (JSONObject) o;
				JSONToBean jtb = new JSONToBean(o1, x);
				jtb.toBean();
				st = x;
			} else {
				st = o;
			}
		}
		return st;
	}

	/**
	 * Returns the value converted to ctype, or null when ctype is not a scalar type or a boolean
	 * value is neither true nor false in any case.
	 */
	public static Object getStandardValue(Class ctype,Object o) throws JSONException{
		if(ctype==String.class){
			o = o.toString();
		} 
		else if(Boolean.class.equals(ctype) || boolean.class.equals(ctype)){ 
			if(o.equals(Boolean.FALSE) || (o instanceof String && ((String) o).equalsIgnoreCase("false"))){
				o = false;
			} else if (o.equals(Boolean.TRUE) || (o instanceof String && ((String) o).equalsIgnoreCase("true"))) {
				o = true; 
			} else {
				o = null;
			}
		} 
		else if(Double.class.equals(ctype) || double.class.equals(ctype)){
			try {
				o = o instanceof Number ? ((Number)o).doubleValue()
						: Double.valueOf((String)o).doubleValue();
			} catch (Exception e) {
				throw new JSONException("JSONObject[" + o + "] is not a number.");
			}
		} 
		else if(Integer.class.equals(ctype) || int.class.equals(ctype)){
			// Numbers are narrowed without range checks, so 300 for a byte field gives 44; text
			// such as "1.5" for an int throws NumberFormatException, which doWith catches.
			o = o instanceof Number ? ((Number)o).intValue() : Integer.valueOf(o.toString()).intValue();
		} 
		else if(Long.class.equals(ctype)|| long.class.equals(ctype)){
			o = o instanceof Number ? ((Number)o).longValue() : Long.valueOf(o.toString()).longValue();
		}
		else if(Short.class.equals(ctype) || short.class.equals(ctype)){
			o = o instanceof Number ? ((Number)o).shortValue() : Short.valueOf(o.toString()).shortValue();
		}
		else if(Float.class.equals(ctype)|| float.class.equals(ctype)){
			o = o instanceof Number ? ((Number)o).floatValue() : Float.valueOf(o.toString()).floatValue();
		}
		else if(Byte.class.equals(ctype) || byte.class.equals(ctype)){
			o = o instanceof Number ? ((Number)o).byteValue() : Byte.valueOf(o.toString()).byteValue();
		}
		else if(Character.class.equals(ctype) || char.class.equals(ctype)){
			// a number is a character code, text gives its first character
			o = o instanceof Number ? (char) ((Number)o).intValue() : o.toString().charAt(0);
		}
		else {
			o = null;
		}
		return o;
	}
	
	/**
	 * When true, keys are derived in underscore form, so field "userName" reads key "user_name".
	 */
	private boolean toUnderLine = false;
	
	private String iglist;
	
	public boolean isToUnderLine() {
		return toUnderLine;
	}

	public void setToUnderLine(boolean toUnderLine) {
		this.toUnderLine = toUnderLine;
	}

	public String getIglist() {
		return iglist;
	}

	public void setIglist(String iglist) {
		this.iglist = iglist;
	}
	
	/**
	 * Static and final fields are excluded first, then fields declared outside the packPre package
	 * prefix, then fields whose annotation asks to be ignored.
	 */
	public boolean matches(Field field) {
		boolean b = !(Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()));
		if(!b){
			return b;
		}
		if(packPre!=null){
			b = field.getDeclaringClass().getPackage().getName().startsWith(packPre);
		}
		if(!b){
			return b;
		}
		XBeanFieldAtt xfa = field.getAnnotation(XBeanFieldAtt.class);
		if(xfa!=null && xfa.ignore()){
			return false;
		}
		return true;
	}

	private String packPre;

	public String getPackPre() {
		return packPre;
	}

	public void setPackPre(String packPre) {
		this.packPre = packPre;
	}

	/**
	 * Declared methods of every class up the chain are searched, private ones included, and the
	 * first match wins; null paramTypes matches any parameter list.
	 */
	public static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes) {
		Class<?> searchType = clazz;
		while (searchType != null) {
			Method[] methods = (searchType.isInterface() ? searchType.getMethods() : searchType.getDeclaredMethods());
			for (Method method : methods) {
				if (name.equals(method.getName()) && (paramTypes == null || Arrays.equals(paramTypes, method.getParameterTypes()))) {
					return method;
				}
			}
			searchType = searchType.getSuperclass();
		}
		return null;
	}

	public static void setField(Field field, Object target, Object value) {
		try {
			field.set(target, value);
		}
		catch (IllegalAccessException ex) {
			throw new IllegalStateException("Unexpected reflection exception - " + ex.getClass().getName() + ": " + ex.getMessage());
		}
	}

	/**
	 * The flag is changed only when the field is not already reachable through public access.
	 */
	public static void makeAccessible(Field field) {
		if ((!Modifier.isPublic(field.getModifiers()) ||
				!Modifier.isPublic(field.getDeclaringClass().getModifiers()) ||
				Modifier.isFinal(field.getModifiers())) && !field.isAccessible()) {
			field.setAccessible(true);
		}
	}

	public static void makeAccessible(Method method) {
		if ((!Modifier.isPublic(method.getModifiers()) ||
				!Modifier.isPublic(method.getDeclaringClass().getModifiers())) && !method.isAccessible()) {
			method.setAccessible(true);
		}
	}
	/**
	 * Any failure, including one thrown by the setter, becomes an IllegalStateException without
	 * the original cause.
	 */
	public static Object invokeMethod(Method method, Object target, Object... args) {
		try {
			return method.invoke(target, args);
		}
		catch (Exception ex) {
			throw new IllegalStateException("Should never get here:" + method);
		}
	}
	/**
	 * Because the check is clazz.isAssignableFrom(wrapper), supertypes such as Number or Object
	 * also give true.
	 */
	public static boolean isStandardProperty(Class clazz){
		return clazz.isPrimitive() || clazz.isAssignableFrom(Byte.class) || clazz.isAssignableFrom(Short.class) || clazz.isAssignableFrom(Integer.class) ||
				clazz.isAssignableFrom(Long.class) || clazz.isAssignableFrom(Float.class) || clazz.isAssignableFrom(Double.class) ||
				clazz.isAssignableFrom(Character.class) || clazz.isAssignableFrom(String.class) || clazz.isAssignableFrom(Boolean.class);
	}
	
	public final static String GET = "get";
	/**
	 * Prefix for the setter names built in doWith.
	 */
	public final static String SET = "set";
	

}
