package com.jalrivio.ruskin.data.factory.generation3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.logger2.power.Carriage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Provides a list of {@link Family} of products that are loaded via object mapping with Jackson.
 * <p>
 * Json files are found under {@code resources/configuration}
 * </p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class ProductComponent
{

	/**
	 * Battery End Cap
	 */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BEC
    {
    	/** BEC (Battery End Cap) attribute key for ruskinText string.*/
    	public static final String PREFIX = "BEC";

		@JsonProperty( "family" ) private String family;
		@JsonProperty( "description" ) private String description;
		@JsonProperty( "key" ) private String key;

		@JsonProperty( "type" ) private String type = "Blank";
		/**
    	 * BEC option Connectorized
    	 */
    	@JsonProperty( "connector" ) private boolean isConnectorized = false;
    	@JsonProperty( "inline" ) private boolean hasInlineConnector = false;
    	@JsonProperty( "rightangle" ) private boolean hasRightAngleConnector = false;
    	@JsonProperty( "ssm" ) private boolean hasSSM = false;
    	@JsonProperty( "dual" ) private boolean hasDualConnection = false;
    	@JsonProperty( "battery" ) private boolean hasBatteries = false;

    	/**
    	 * Gets the default description for the BEC
    	 *
    	 * @return a description of the BEC
    	 */
        public String getDescription()
        {
            return description;
        }

        /**
         * Gets the family of this BEC
         *
         * @return the family of this BEC
         */
        public String getFamily()
        {
        	return family;
        }

        /**
         * Gets the ruskinText string for the BEC
         *
         * @return a ruskinText string of the BEC
         */
        public String getKey()
        {
            return key;
        }

        /**
         * Gets the type of BEC, "Blank" by default
         *
         * @return the type of BEC
         */
        public String getType()
        {
        	return type;
        }

        /**
         * Gets if BEC has batteries
         *
         * @return true is has batteries
         */
        public boolean hasBatteries()
        {
            return hasBatteries;
        }

        /**
         * Gets if BEC has dual connection
         *
         * @return true is dual
         */
        public boolean hasDualConnection()
        {
            return hasDualConnection;
        }

        /**
         * Gets if BEC has inline connector
         *
         * @return true is has inline connector
         */
        public boolean hasInlineConnector()
        {
            return hasInlineConnector;
        }

        /**
         * Gets if BEC has right angle connector
         *
         * @return true is has right angle connector
         */
        public boolean hasRightAngleConnector()
        {
            return hasRightAngleConnector;
        }

        /**
         * Gets if BEC has SSM
         *
         * @return true is has SSM
         */
        public boolean hasSSM()
        {
            return hasSSM;
        }

        /**
         * Gets if BEC is connectorized
         *
         * @return true is connectorized
         */
        public boolean isConnectorized()
        {
            return isConnectorized;
        }
    }

    /**
     * Logger Families.
     * <p>
     * All logger families and their characteristics.
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class Family
    {
        /**
         * One shared instance; its key stays "Unknown" and code stays 0 because nothing in this
         * class changes them.
         */
        private static Family defaultFamily = new Family();

        public static Family getDefault()
        {
        	return defaultFamily;
        }

    	@JsonProperty( "key" ) private String key = "Unknown";
    	@JsonProperty( "description" ) private String description = "";
    	@JsonProperty( "code" ) private int code = 0;
    	@JsonProperty( "small" ) private boolean isSmall = false;


    	@JsonProperty( "maxchannelcount" ) private int maximumChannelCount = 1;

        public Family()
        {}

        public int getCode()
        {
        	return code;
        }

        public String getDescription()
        {
        	return description;
        }

        public String getKey()
        {
        	return key;
        }

        public boolean isBPR3()
        {
        	return "BPR3".equals( key );
        }

        public boolean isL3()
        {
        	return "L3".equals( key );
        }

		/**
		 * Small.
		 *
		 * @return true if is small
		 */
		public boolean isSmall()
		{
			return isSmall;
		}

		/**
		 * Unknown. Default instance.
		 *
		 * @return true if is unknown
		 */
		public boolean isUnknown()
		{
			// Compares against the default instance's key, so any family loaded with key "Unknown"
			// also reads as unknown.
			return defaultFamily.getKey().equals( key );
		}

        public int getMaxNumberOfChannels()
        {
        	return maximumChannelCount;
        }
    }

    /**
     * <p>
     * Configuration entry loaded from feature.json
     * </p>
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class Feature
    {
    	/** Feature attribute key for ruskinText string.*/
    	public static final String PREFIX = "F";

    	@JsonProperty( "family" ) private String family = "";
    	@JsonProperty( "type" ) private String type = "";
    	@JsonProperty( "description" ) private String description = "";
    	@JsonProperty( "key" ) private String key = "";
    	@JsonProperty( "tag" ) private String tag = "";
    	/**
    	 * When the JSON gives no rates, a single rate of 2 is assumed.
    	 */
    	@JsonProperty( "rates" ) private int[] rates = new int[] { 2 };
    	@JsonProperty( "continuous" ) private boolean continuous = false;
    	@JsonProperty( "average" ) private boolean average = false;
    	@JsonProperty( "burst" ) private boolean burst = false;
    	@JsonProperty( "tide" ) private boolean tide = false;
    	@JsonProperty( "wave" ) private boolean wave = false;
    	@JsonProperty( "regime" ) private boolean regime = false;
    	@JsonProperty( "directional" ) private boolean directional = false;
    	@JsonProperty( "sensor" ) private String sensor = "";
    	@JsonProperty( "zeroing" ) private boolean bprZero = false;

    	/**
    	 * Gets the default description for this feature
    	 *
    	 * @return a description of the feature
    	 */
        public String getDescription()
        {
        	return description;
        }

        /**
        * Gets the rates for the given feature
        *
        * @return the range of rates
        */
       public String getRatesDescription()
       {
           return Arrays.toString( rates );
       }

        /**
         * get family
         *
         * @return the family of the feature
         */
        public String getFamily()
        {
        	return family;
        }

        /**
        * Gets the highest supported storage rate
        *
        * @return the highest rate, 1 when no rates are present
        */
       public double getFastestStorageRate()
       {
           // An empty rates array reports a fastest rate of 1 instead of failing on the index
           // below.
           if( rates.length == 0 )
           {
               return 1;
           }

           // Sorts the stored rates in place, so later calls to getRates and getRatesDescription
           // see ascending order.
           Arrays.sort( rates );
           return rates[rates.length - 1];
       }

       /**
        * Gets the rateKey for this feature.
        *
        * @return a string used to identify a feature
        */
       public String getKey()
       {
       	return key;
       }

       /**
        * get rates
        *
        * @return a copy of the rates
        */
       public int[] getRates()
       {
           return rates == null ? new int[]{} : rates.clone();
       }

       public int[] getSupportedPeriods()
       {
    	   // Period in milliseconds, 1000 / rate rounded to the closest integer
    	   return IntStream.of( rates ).boxed().mapToInt( rate -> ( 1000 + ( rate.intValue() >> 1 ) ) / rate.intValue() ).toArray();
       }

       public SubSecondPeriod[] getSupportedSubSeconPeriods()
       {
    	   return SubSecondPeriod.convert( getSupportedPeriods() );
       }

       /**
        * Gets the ruskinText tag.
        *
        * @return associated tag
        */
        public String getTag()
        {
        	return tag;
        }

        /**
        * get type
        *
        * @return the type of the feature
        */
       public String getType()
       {
       	return type;
       }

       /**
        * Fetches the programmed period limit
        *
        * @return the default period limit for the feature (fastest period)
        */
       public int getUserPeriodLimit()
       {
           // The smallest period belongs to the highest rate; with rates 1, 2 and 8 the periods
           // are 1000, 500 and 125, so 125 is returned.
           int[] periods = getSupportedPeriods();
           Arrays.sort( periods );
           return periods[0];
       }

       // Special functions
       /**
        * Averaging
        *
        * @return true is averaging
        */
       public boolean hasAveraging()
       {
    	   return average;
       }

       /**
        * BPR zeroing
        *
        * @return true is BPR zeroing
        */
       public boolean hasBPRzero()
       {
    	   return bprZero;
       }

       /**
        * Bursting
        *
        * @return true is bursting
        */
       public boolean hasBursting()
       {
    	   return burst;
       }

       /**
        * Continuous
        *
        * @return true is continuous
        */
       public boolean hasContinuous()
       {
    	   return continuous;
       }

       /**
        * directional wave
        *
        * @return true is directional wave
        */
       public boolean hasDirectional()
       {
    	   return directional;
       }

       /**
        * Fastest storage rate of 32
        *
        * @return true is fast 32
        */
       public boolean hasFast32()
       {
    	   // Exact floating comparison is fine here because the value is an int widened to double.
    	   if( getFastestStorageRate() == 32D )
    	   {
    		   return true;
    	   }
    	   return false;
       }

       /**
        * Regime
        *
        * @return true is regime
        */
       public boolean hasRegime()
       {
    	   return regime;
       }

       /**
        * tide
        *
        * @return true is tide
        */
       public boolean hasTide()
       {
    	   return tide;
       }

       /**
        * wave
        *
        * @return true is wave
        */
       public boolean hasWave()
       {
    	   return wave;
       }


       /**
        * Gets the default sensor configuration for this feature
        *
        * @return the sensor of the feature
        */
       public Sensor getSensor()
       {
           return Sensor.get( sensor );
       }
    }

    /**
     * Guard
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class Guard
    {
    	/** G (Guard) attribute key for ruskinText string.*/
    	public static final String PREFIX = "G";

    	@JsonProperty( "family" ) private String family;
    	@JsonProperty( "description" ) private String description;
    	@JsonProperty( "key" ) private String key;

        /**
         * Gets the default description for this Guard
         *
         * @return a description of the Guard
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * Gets the family of this Guard
         *
         * @return the family of the Guard
         */
        public String getFamily()
        {
        	return family;
        }

        /**
         * Gets the ruskinText string for the Guard
         *
         * @return a ruskinText string of the Guard
         */
        public String getKey()
        {
        	return key;
        }
    }

    /**
     * <p>
     * Configuration entry loaded from housing.json
     * </p>
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class Housing
    {

    	public static final String PREFIX = "H";

    	@JsonProperty( "family" ) private String family;
    	@JsonProperty( "description" ) private String description;
    	@JsonProperty( "key" ) private String key;

    	@JsonProperty( "cellcount" ) private int cellcount;

    	@JsonProperty( "short" ) private boolean isShort = false;
    	@JsonProperty( "single" ) private boolean isSingle = false;

        /**
         *
         * @return carriage for housing
         */
        public Carriage getCarriage()
        {
        	// Short takes priority over single when both flags are set.
        	if( isShort ) return Carriage.L3_SHORT;
        	else if( isSingle ) return Carriage.SL3;
        	else return Carriage.L3;
        }

        /**
         * return number of cells
         *
         * @return int cell count
         */
        public int getCellCount()
        {
        	return cellcount;
        }

    	/**
         * Gets the default description for this Housing
         *
         * @return a description of the housing
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * Gets the family of the housing
         *
         * @return the family of the housing
         */
        public String getFamily()
        {
        	return family;
        }

        /**
         * Gets the key used by ruskinText.
         *
         * @return a string for housing
         */
        public String getKey()
        {
        	return key;
        }
    }

    /**
     * <p>
     * Configuration entry loaded from externalInterface.json
     * </p>
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
	public static class Interface
	{

    	public static final String PREFIX = "INT";

    	@JsonProperty( "family" ) private String family;
    	@JsonProperty( "description" ) private String description;
    	@JsonProperty( "key" ) private String key;
    	@JsonProperty( "power" ) private boolean hasPower = false;
    	@JsonProperty( "usb" ) private boolean hasUSB= false;
    	@JsonProperty( "rs232" ) private boolean hasRS232 = false;
    	@JsonProperty( "rs485" ) private boolean hasRS485 = false;
    	@JsonProperty( "ethernet" ) private boolean hasEthernet = false;
    	@JsonProperty( "passthrough" ) private boolean hasPassthrough = false;

    	@JsonProperty( "ssm" ) private boolean hasSSM = false;
    	@JsonProperty( "bec" ) private String bec = "Blank";

        /**
         *
         * @return battery end cap of the interface, "Blank" by default
         */
        public String getBEC()
        {
        	return bec;
        }

    	/**
         * Gets the default description for this Interface
         *
         * @return a description of the interface
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * Gets the family of the Interface
         *
         * @return the family of the Interface
         */
        public String getFamily()
        {
        	return family;
        }

        /**
         * Gets the ruskinText string for the Interface
         *
         * @return a ruskinText string for the Interface
         */
        public String getKey()
        {
        	return key;
        }

        /**
         * Gets the internal passthrough flag
         *
         * @return true if passthrough
         */
        public boolean hasPassthrough()
        {
            return hasPassthrough;
        }

        /**
         * Gets the internal power flag
         *
         * @return true if has power
         */
        public boolean hasPower()
        {
            return hasPower;
        }

        /**
         * Gets the internal rs232 flag
         *
         * @return true if has rs232
         */
        public boolean hasRS232()
        {
            return hasRS232;
        }

        /**
         * Gets the internal rs485 flag
         *
         * @return true if has rs485
         */
        public boolean hasRS485()
        {
            return hasRS485;
        }

        /**
         * Gets the internal ethernet flag
         *
         * @return true if has ethernet
         */
        public boolean hasEthernet()
        {
            return hasEthernet;
        }

        /**
         * Gets the internal SSM flag
         *
         * @return true if has SSM
         */
        public boolean hasSSM()
        {
            return hasSSM;
        }

        /**
         * Gets the internal USB flag
         *
         * @return true if has USB
         */
        public boolean hasUSB()
        {
            return hasUSB;
        }

	}

    /**
     * <p>
     * Configuration entry loaded from material.json
     * </p>
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class Material
    {
    	/** Material attribute key for ruskinText string.*/
    	public static final String PREFIX = "M";

    	@JsonProperty( "family" ) private String family;
    	@JsonProperty( "type" ) private String type;
    	@JsonProperty( "description" ) private String description;
    	@JsonProperty( "key" ) private String key;

        /**
         * Gets the default description for the material
         *
         * @return a description of the section material
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * Gets the family of the material
         *
         * @return the family of the material
         */
        public String getFamily()
        {
        	return family;
        }

        /**
         * Gets the ruskinText string for the material
         *
         * @return a ruskinText string for the material
         */
        public String getKey()
        {
        	return key;
        }

        /**
         * get type
         *
         * @return the type of the material
         */
        public String getType()
        {
        	return type;
        }
    }

    /**
     * MSI configuration entry loaded from msi.json
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class MSI
    {
    	public static final String PREFIX = "MS";

    	@JsonProperty( "family" ) private String family = "UNKNOWN";
        @JsonProperty( "description" ) private String description;
    	@JsonProperty( "key" ) private String key;

        /**
         * Gets the default description for the MSI
         *
         * @return a description of the MSI
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * get family
         *
         * @return family
         */
        public String getFamily()
        {
        	return family;
        }

        /**
         * get ruskinText string
         *
         * @return a ruskinText string for the MSI
         */
        public String getKey()
        {
        	return key;
        }
    }

    /**
     * <p>
     * Configuration entry loaded from option.json
     * </p>
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class Option
    {
    	public static final String PREFIX = "OP";

    	@JsonProperty( "family" ) private List<String> family;
    	@JsonProperty( "description" ) private String description;
    	@JsonProperty( "key" ) private String key;
    	@JsonProperty( "tag" ) private String tag;


    	@JsonProperty( "wifi" ) private boolean hasWifi = false;
    	@JsonProperty( "plus" ) private boolean isPlusSize = false;

        /**
         * Gets the default description for this Option
         *
         * @return a description of the option
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * Gets the families of the Option
         *
         * @return the families of the Option
         */
        public List<String> getFamily()
        {
        	return family;
        }

        /**
         * Gets the ruskinText string for the Option
         *
         * @return a ruskinText string for the Option
         */
        public String getKey()
        {
        	return key;
        }

        /**
         * Gets the ruskinText tag.
         *
         * @return associated tag
         */
        public String getTag()
        {
        	return tag;
        }

        /**
         * Gets the internal wifi flag
         *
         * @return true if has wifi
         */
        public boolean hasWifi()
        {
            return hasWifi;
        }

        /**
         * Plus size option.
         *
         * @return true if is plus size
         */
        public boolean isPlusSize()
        {
        	return isPlusSize;
        }
    }

    /**
     * <p>
     * Configuration entry loaded from sec.json
     * </p>
     */
    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class SEC
    {
    	public static final String PREFIX = "SEC";

    	@JsonProperty( "family" ) private String family;
    	@JsonProperty( "description" ) private String description;
    	@JsonProperty( "key" ) private String key;

    	@JsonProperty( "maestro" ) private boolean isMaestro = false;
    	@JsonProperty( "duet" ) private boolean isDuet = false;

    	/**
    	 * Gets the default description for this SEC
    	 *
    	 * @return a description of the sec
    	 */
       public String getDescription()
       {
           return description;
       }

       /**
        * Gets the family of this SEC
        *
        * @return the family of the sec
        */
       public String getFamily()
       {
       	return family;
       }

       /**
        * Gets the ruskinText string for the SEC
        *
        * @return a ruskinText string of the SEC
        */
       public String getKey()
       {
       	return key;
       }

       /**
        *
        * @return true for duet SEC
        */
       public boolean isDuet()
       {
    	  return isDuet;
       }

       /**
        *
        * @return true for Maestro SEC
        */
       public boolean isMaestro()
       {
    	  return isMaestro;
       }
    }

	private static final Map<String, Family> family = new HashMap<>();
	private static final Map<String, Material> material = new HashMap<>();

	private static final Map<String, Feature> feature = new HashMap<>();
	private static final Map<String, MSI> msi = new HashMap<>();
	private static final Map<String, SEC> sec = new HashMap<>();

	private static final Map<String, Housing> housing = new HashMap<>();
	private static final Map<String, BEC> bec = new HashMap<>();
	private static final Map<String, Interface> externalInterface = new HashMap<>();
	private static final Map<String, Option> option = new HashMap<>();
	private static final Map<String, Guard> guard = new HashMap<>();

	/**
	 * Tables load once, when the class is first used; in each map a later entry with a duplicate
	 * key replaces an earlier one.
	 */
	static
	{
		List<Family> familyList = JsonUtils.loadConfigurationJson( "family.json", new TypeReference<List<Family>>(){} );
		familyList.forEach( obj -> family.put( obj.getKey(), obj ) );

		List<Material> materialList = JsonUtils.loadConfigurationJson( "material.json", new TypeReference<List<Material>>(){} );
		materialList.forEach( obj -> material.put( obj.getKey(), obj ) );

		List<Feature> featureList = JsonUtils.loadConfigurationJson( "feature.json", new TypeReference<List<Feature>>(){} );
		featureList.forEach( obj -> feature.put( obj.getKey(), obj ) );

		List<MSI> msiList = JsonUtils.loadConfigurationJson( "msi.json", new TypeReference<List<MSI>>(){} );
		msiList.forEach( obj -> msi.put( obj.getKey(), obj ) );

		List<SEC> secList = JsonUtils.loadConfigurationJson( "sec.json", new TypeReference<List<SEC>>(){} );
		secList.forEach( obj -> sec.put( obj.getKey(), obj ) );

		List<Housing> housingList = JsonUtils.loadConfigurationJson( "housing.json", new TypeReference<List<Housing>>(){} );
		housingList.forEach( obj -> housing.put( obj.getKey(), obj ) );

		List<BEC> becList = JsonUtils.loadConfigurationJson( "bec.json", new TypeReference<List<BEC>>(){} );
		becList.forEach( obj -> bec.put( obj.getKey(), obj ) );

		List<Interface> interfaceList = JsonUtils.loadConfigurationJson( "externalInterface.json", new TypeReference<List<Interface>>(){} );
		interfaceList.forEach( obj -> externalInterface.put( obj.getKey(), obj ) );

		List<Option> optionList = JsonUtils.loadConfigurationJson( "option.json", new TypeReference<List<Option>>(){} );
		optionList.forEach( obj -> option.put( obj.getKey(), obj ) );

		List<Guard> guardList = JsonUtils.loadConfigurationJson( "guard.json", new TypeReference<List<Guard>>(){} );
		guardList.forEach( obj -> guard.put( obj.getKey(), obj ) );
	}

	/**
	 * Gets battery end cap for given key.
	 * 
	 * @param key
	 * @return battery end cap for given key.
	 */
	public static BEC getBatteryEndCap( String key )
	{
		return bec.get( key );
	}

	/**
	 * Gets default battery end cap via device family.
	 * 
	 * @param family
	 * @return default battery end cap via device family.
	 */
	public static BEC getDefaultBatteryEndCap( Family family )
	{
		// Builds the key as prefix, family code, then a literal zero appended as text, so family
		// code 3 gives "BEC30"; returns null when no entry with that key was loaded.
		return bec.get( BEC.PREFIX + family.getCode() + 0 ); 
	}

	/**
	 * Gets default external interface via device family.
	 * 
	 * @param family
	 * @return default external interface via device family.
	 */
	public static Interface getDefaultExternalInterface( Family family )
	{
		return externalInterface.get( Interface.PREFIX + family.getCode() + 0 );
	}

	/**
	 * Gets default feature via device family.
	 * 
	 * @param family
	 * @return default feature via device family.
	 */
	public static Feature getDefaultFeature( Family family )
	{
		return feature.get( Feature.PREFIX + family.getCode() + 0 );
	}


	/**
	 * Uses the same prefix, family code and zero key pattern as the other default lookups; returns
	 * null when no entry exists.
	 */
	public static Guard getDefaultGuard( Family family )
	{
		return guard.get( Guard.PREFIX + family.getCode() + 0 );
	}
	
	/**
	 * Gets default housing via device family.
	 * 
	 * @param family
	 * @return default housing via device family.
	 */
	public static Housing getDefaultHousing( Family family )
	{
		return housing.get( Housing.PREFIX + family.getCode() + 0 );
	}

	/**
	 * Gets default MSI via device family.
	 * 
	 * @param family
	 * @return default MSI via device family.
	 */
	public static MSI getDefaultMSI( Family family )
	{
		return msi.get( MSI.PREFIX + family.getCode() + 0 );
	}

	/**
	 * Gets default option via device family.
	 * 
	 * @param family
	 * @return default option via device family.
	 */
	public static Option getDefaultOption(Family family)
	{
		return option.get( Option.PREFIX + family.getCode() + 0 );
	}


	public static SEC getDefaultSensorEndCap(Family family)
	{
		return sec.get( SEC.PREFIX + family.getCode() + 0 );
	}

	/**
	 * Gets external interface for given key.
	 * 
	 * @param key
	 * @return external interface for given key.
	 */
	public static Interface getExternalInterface( String key )
	{
		return externalInterface.get( key );
	}

	/**
	 * Gets family for given key.
	 * 
	 * @param key
	 * @return family for given key.
	 */
	public static Family getFamily( String key )
	{
		// Unknown keys fall back to the shared default family instead of null, so callers can
		// check isUnknown.
		return family.getOrDefault(key, Family.getDefault());
	}

	/**
	 * Gets feature for given key.
	 * 
	 * @param key
	 * @return feature for given key.
	 */
	public static Feature getFeature( String key )
	{
		return feature.get( key );
	}

	/**
	 * Gets guard for given key.
	 * 
	 * @param key
	 * @return guard for given key.
	 */
	public static Guard getGuard( String key )
	{
		return guard.get( key );
	}

	/**
	 * Gets housing for given key.
	 * 
	 * @param key
	 * @return housing for given key.
	 */
	public static Housing getHousing( String key )
	{
		return housing.get( key );
	}

	/**
	 * Gets material for given key.
	 * 
	 * @param key
	 * @return material for given key.
	 */
	public static Material getMaterial( String key )
	{
		return material.get( key );
	}

	/**
	 * Gets MSI for given key.
	 * 
	 * @param key
	 * @return MSI for given key.
	 */
	public static MSI getMSI( String key )
	{
		return msi.get( key );
	}

	/**
	 * Gets a list of options for a given key.
	 * 
	 * @param key
	 * @return a list of options for a given key.
	 */
	public static List<Option> getOption( List<String> key )
	{
		// Looks up each code in order and keeps only the options found.
		List<Option> list = new ArrayList<Option>();
		for( String code : key )
		{
			// Keys with no matching option are skipped, so the result can be shorter than the
			// input and is empty for an empty input.
			if( option.get( code ) != null ) list.add( option.get( code ) );
		}
		return list;
	}

	/**
	 * Gets SEC for a given key.
	 * 
	 * @param key
	 * @return SEC for a given key.
	 */
	public static SEC getSensorEndCap(String key)
	{
		return sec.get( key );
	}
}
