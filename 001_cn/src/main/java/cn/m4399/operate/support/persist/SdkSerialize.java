/*
 * Saves one Serializable object per class into the default SdkPreference file as URL-safe Base64
 * of its Java serialization, keyed by the class name, and reads it back. deserialize starts from a
 * reflected new instance and returns it when nothing is stored or a caught exception occurs.
 */
package cn.m4399.operate.support.persist;

import android.util.Base64;

import cn.m4399.operate.support.Reflect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SdkSerialize {
	private static String prefKey(Class<?> clazz) {
		// "com.a.User" becomes "com_a_User".
		return clazz.getName().replaceAll("\\.", "_");
	}

	/**
	 * Removes the stored serialization of the given class.
	 * 
	 * @param clazz
	 *            the serialize object's clazz
	 */
	public static void clear(Class<? extends Serializable> clazz) {
		SdkPreference.instance().remove(prefKey(clazz)).apply();
	}

	public static void serialize(Serializable object) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.close();

			String base64Object = new String(
					Base64.encode(baos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));

			// Keyed by the runtime class, so an object of a subclass is stored under the subclass
			// name and is not found by deserialize of its parent class.
			SdkPreference.instance().putString(prefKey(object.getClass()),
					base64Object).apply();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static <T extends Serializable> T deserialize(Class<T> clazz) {
		// This is the fallback result, created before any read.
		T object = Reflect.newInstance(clazz);

		try {
			// SharedPreference's String represents a bs64Object's string
			String base64Object = SdkPreference.instance().getString(
					prefKey(clazz), "");
			if (base64Object == null || base64Object.length() == 0) {
				return object;
			}
			// Decode to bytes
			byte[] bytes = Base64.decode(base64Object.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			bais.close();
			ois.close();
			// Parse Object
			object = clazz.cast(ois.readObject());

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return object;
	}

}
