package welnetec.reasoner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for the reasoner arguments
 */
public class ReasonerArgs
{
	public static final String  PARAM_KEY_MODEL_PATH		= "modelpath";
	public static final String  PARAM_KEY_ENABLE_DDS		= "enabledds";
	public static final String  PARAM_KEY_PERIOD_MS			= "periodms";

	public static final String  DEFAULT_MODEL_PATH			= "roqmereasonermodel.json";
	public static final Boolean DEFAULT_ENABLE_DDS			= true;

	/**
	 * Converts a list of parameters in a map
	 * 
	 * @param args parameters list
	 * 
	 * @return the map
	 */
	public static Map<String, Object> mapOf(List<String> args)
	{
		String[] argsArray = new String[args.size()];
		args.toArray(argsArray);
		return mapOf(argsArray);
	}

	/**
	 * Converts a list of parameters in a map
	 * 
	 * @param args parameters list
	 * 
	 * @return the map
	 */
	public static Map<String, Object> mapOf(String... args)
	{
		HashMap<String, Object> result = new HashMap<>();
		// Arguments are name/value pairs. With assertions disabled, an odd count is not caught
		// here and reading args[i+1] throws ArrayIndexOutOfBoundsException.
		assert args.length % 2 == 0 : "Invalid number of arguments";
		for (int i=0;i<args.length;i+=2)
		{
			assert args[i] instanceof String : "Invalid argument type";
			// Keys are stored in lower case, as CheckArgument matches names ignoring case. Values
			// are typed by key: "enabledds" becomes a Boolean, "periodms" a Long, and anything
			// else stays a String.
			String key = args[i].toLowerCase(Locale.ROOT);
			result.put(key, parseArgValue(key, args[i+1]));
		}
		return result;
	}

	/**
	 * Converts a list of parameters in a map
	 * 
	 * @param args parameters list (alternating name/value)
	 * 
	 * @return the map
	 */
	public static Map<String, Object> mapOf(Object... args)
	{
		HashMap<String, Object> result = new HashMap<>();
		assert args.length % 2 == 0 : "Invalid number of arguments";
		for (int i=0;i<args.length;i+=2)
		{
			assert args[i] instanceof String : "Invalid argument type";
			// Null values are skipped, so the key is absent rather than mapped to null.
			if (args[i+1] != null)
				result.put((String)args[i], args[i+1]);
		}
		return result;
	}

	/**
	 * Validates the parameters
	 * 
	 * @param args parameters list
	 * 
	 * @return true if its ok
	 */
	public static boolean validate(List<String> args)
	{
		assert args.size() % 2 == 0 : "Invalid number of arguments";

		boolean isValid = true;
		// Checking stops at the first invalid pair, and CheckArgument prints the reason.
		for (int i=0;isValid && i<args.size();i+=2)
			isValid &= CheckArgument(args.get(i), args.get(i+1));

		if (isValid)
		{
			// Validate if the model exists
			Map<String, Object> argsmap = mapOf(args);
			// Valid when a model path was given, since its existence was already checked above, or
			// when the default model file exists relative to the working directory.
			isValid = argsmap.containsKey(PARAM_KEY_MODEL_PATH) || 
					(!argsmap.containsKey(PARAM_KEY_MODEL_PATH) && 
	    				isValidFile(DEFAULT_MODEL_PATH));

			if (!isValid)
				System.err.println("Default model not found: " + DEFAULT_MODEL_PATH);
		}

		return isValid;
	}

	/**
	 * Check the value of an argument
	 * 
	 * @param name  param name
	 * @param value param value
	 * 
	 * @return true if its ok
	 */
	public static boolean CheckArgument(String name, String value)
	{
		boolean isValid = true;
		// Unknown names pass as long as their value is non-empty.
		if (value != null && !value.isEmpty())
		{
			if (PARAM_KEY_ENABLE_DDS.equalsIgnoreCase(name) && 
		    		!isValidBoolean(value))
			{ 
				System.err.println("Invalid value for the parameter \"" + name + "\"");
				isValid = false;
			}
			else if (PARAM_KEY_PERIOD_MS.equalsIgnoreCase(name) && 
		    		!(isValidNumber(value, Long.class) && Long.valueOf(value) > 0))
			{ 
				System.err.println("Invalid number for the parameter \"" + name + "\"");
				isValid = false;
			}
			else if (PARAM_KEY_MODEL_PATH.equalsIgnoreCase(name) && !isValidFile(value))
			{
				System.err.println("File not found \"" + value + "\"");
				isValid = false;
			}
		}
		else 
		{
			System.err.println("Parameter value null or empty");
			isValid = false;
		}
		return isValid;
	}

	protected static boolean isValidFile(String path)
	{
		File file = new File(path);
		return file != null && file.exists() && file.isFile();
	}

	protected static boolean isValidBoolean(String value)
	{
		return value != null && !value.isEmpty() &&
				(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
	}
	
	protected static boolean isValidNumber(String value, Class<? extends Number> type)
	{
		boolean result = false;
		try 
		{
			if (value != null && !value.isEmpty())
			{
				// Calls the type's static valueOf(String) by reflection. Any exception, from a
				// parse failure or a missing method, means the value is invalid.
				Method m = type.getMethod("valueOf", new Class[] { String.class });
				m.invoke(null, value);
				result = true;
			}
		}
		catch (Exception e) { }
		
		return result;
	}

	protected static Object parseArgValue(String name, String value)
	{
		switch (name)
		{
			case PARAM_KEY_ENABLE_DDS: return Boolean.valueOf(value);
			case PARAM_KEY_PERIOD_MS: return Long.valueOf(value);
			default: return value;
		}
	}
}
