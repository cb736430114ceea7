/*
 * Flag type that parses its raw string value as a long; an unparsable value is logged with the
 * flag's name and yields null instead of throwing.
 */
package unnamed;

import android.util.Log;

public final class LongFlag extends FlagBase {
	public LongFlag(FlagSource primaryFlag, String name, Long defaultValue) { 
		super(primaryFlag, name, defaultValue); }

	@Override
	public final Object parseValue(Object obj) {
	Long l;
	try {
		 l = Long.parseLong((String) obj);
	  } catch (NumberFormatException e) {
		 String name = super.getName();
		 String str = (String) obj;
		 Log.e("PhenotypeFlag", new StringBuilder(25 + String.valueOf(name).length() + str.length()).append("Invalid long value for ").append(name).append(": ").append(str).toString());
		 return null;
	  }
		return l;
	}
}
