package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class SerialQuadConfigurationTable
  implements
  Configuration
{
  private static final Logger LOG = Logger.getLogger(SerialQuadConfigurationTable.class);
  
  /**
   * Defaults used by set when the map names slotAddresses but leaves out one of the arrays.
   */
  private final static int[] DEFAULT_SLOT_ADDRESSES = { 0, 0, 0, 0 };

  private final static String[] DEFAULT_SLOT_TYPES = { "", "", "", "" };
  
  /**
   * The base address, the lowest possible address for any channel attached to the FE-serial4 card
   */
  protected int              baseAddress;

  /**
   * The identification number.
   */
  public final static int    ID                   = 22;

  /**
   * The number of slots that can be contained in FE-serial4 card
   */
  private static final int   NUM_OF_MODULE_SLOTS  = 4;

  /**
   * The serial configuration table, read and written for type 10.
   */
  protected SerialSLConfigurationTable slConfigurationTable;

  /** The addresses of each enabled module slot */
  protected int[] slotAddresses;

  /** The slot types and their order */
  protected String[] slotTypes;

  /**
   * The size of this entire table, not just what's configured
   */
  protected int tableSize;

  /**
   * The version of this table
   */
  protected int              version;

  /**
   * Constructor for default values
   * 
   * @param baseAddress
   *          The base address for the card, 128 or 176
   */
  public SerialQuadConfigurationTable(final int baseAddress)
  {
    // The address is normalised to 128 or 176 before defaults are filled in.
    this.setBaseAddress(baseAddress);
    fillDefault();
  }

  @Override
  public Object clone()
    throws
    CloneNotSupportedException
  {
    SerialQuadConfigurationTable table = (SerialQuadConfigurationTable) super.clone();
    table.setVersion(this.getVersion());
    table.setTableSize(this.tableSize);
    table.setSlotAddresses(this.slotAddresses.clone());
    table.setSlotTypes(this.slotTypes.clone());
    // The nested table is cloned too, so the copy does not share it with the original; slot arrays
    // are cloned for the same reason.
    table.setSLConfigurationTable((SerialSLConfigurationTable) this.slConfigurationTable.clone());

    return table;
  }

  @Override
  public SerialQuadConfigurationTable copy()
  {
    try
    {
      return (SerialQuadConfigurationTable) this.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    
    if (obj == null || getClass() != obj.getClass())
      return false;

    SerialQuadConfigurationTable other = (SerialQuadConfigurationTable) obj;
    return version == other.version && tableSize == other.tableSize && baseAddress == other.baseAddress
        && Arrays.equals(slotAddresses, other.slotAddresses) && Arrays.equals(slotTypes, other.slotTypes)
        && Objects.equals(slConfigurationTable, other.slConfigurationTable);
  }

  /**
   * Fill the configuration table with default information.
   */
  public void fillDefault()
  {
    this.version = 0;
    // Default declared size is 100 bytes, the buffer size getBytesLocal allocates.
    this.tableSize = 100;
    
    this.slotAddresses = new int[NUM_OF_MODULE_SLOTS];
    this.slotTypes = new String[NUM_OF_MODULE_SLOTS];
    for(int i = 0; i < NUM_OF_MODULE_SLOTS; i++)
    {
      this.slotAddresses[i] = 0;
      this.slotTypes[i] = "";
    }

    this.slConfigurationTable = new SerialSLConfigurationTable();
  }

  /**
   * @return Returns the base address
   */
  public int getBaseAddress()
  {
    return this.baseAddress;
  }

  /**
   * Serialize the configuration table
   * 
   * @param slot
   *          10 for the serial configuration table, anything else for this table
   * 
   * @return A char[] representing the configuration table
   */
  @Override
  public char[] getBytes(int slot)
  {
    // Slot 10 routes to the nested serial table; every other slot value serializes this table.
    if(slot != 10)
      return this.getBytesLocal(slot);
    
    return this.slConfigurationTable.getBytes(slot);
  }

  /**
   * Serialize only the quad table itself
   * 
   * @param slot not used
   * 
   * @return A char[] representing the Quad configuration table
   */
  public char[] getBytesLocal(int slot)
  {
    // Content takes 4 + 4 x 24 = 100 bytes, so a tableSize below 100 overflows the buffer and any
    // extra is left zero.
    ByteBuffer dataBuffer = ByteBuffer.allocate(getTableSize());
    dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
  
    // add version and tableSize as unsigned shorts
    dataBuffer.putShort((short) this.version);
    dataBuffer.putShort((short) this.getTableSize());
  
    for(int i = 0; i < NUM_OF_MODULE_SLOTS; i++)
    {
      // Each slot type is a fixed 23-byte zero-padded field; a type longer than 23 UTF-8 bytes
      // makes arraycopy throw.
      byte [] slotType = new byte [23];
      
      java.util.Arrays.fill(slotType, (byte) 0);
      
      if("".equals(this.slotTypes[i])) //$NON-NLS-1$
      {
        // Serializing also rewrites the stored addresses: empty slots become 0 and filled slots
        // baseAddress + 12 x index, e.g. slot 2 at base 128 gives 152.
        this.slotAddresses[i] = 0;
      }
      else
      {
        this.slotAddresses[i] = this.baseAddress + 12 * i;
        
        //need to add trailing nulls
        System.arraycopy(this.slotTypes[i].getBytes(StandardCharsets.UTF_8), 0, slotType, 0, this.slotTypes[i].getBytes(StandardCharsets.UTF_8).length);
      }
      
      // Address is written as one byte, so values above 255 keep only their low 8 bits.
      dataBuffer.put((byte) this.slotAddresses[i]);
      dataBuffer.put(slotType);
    }
    
    dataBuffer.rewind();
    return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(dataBuffer).array());
  }

  /**
   * @return The serial configuration table
   */  
  public SerialSLConfigurationTable getSLConfigurationTable()
  {
    return this.slConfigurationTable;
  }

  /**
   * @return The slot addresses
   */
  protected int[] getSlotAddresses()
  {
    return this.slotAddresses;
  }

  /**
   * @return The slot types
   */
  public String[] getSlotTypes()
  {
    return this.slotTypes;
  }

  /**
   * @return the tableSize
   */
  protected int getTableSize()
  {
    return this.tableSize;
  }

  /**
   * @return The version of this table
   */
  public int getVersion()
  {
    return version;
  }

  @Override
  public int hashCode()
  {
    // The nested table contributes through its own hashCode.
    return Objects.hash(this.version, this.tableSize, this.baseAddress, Arrays.hashCode(this.slotAddresses), Arrays.hashCode(this.slotTypes), this.slConfigurationTable);
  }

  @SuppressWarnings("boxing")
  @Override
  public void set(Map<String, Object> map)
  {
    if(map.containsKey("slotAddresses")) //$NON-NLS-1$
    {
      // The presence of slotAddresses selects this table; otherwise the whole map is passed on to
      // the nested serial table.
      this.tableSize = (Integer) map.getOrDefault("tableSize", 100); //$NON-NLS-1$

      // Read configured slot addresses and types.
      this.setSlotAddresses((int[]) map.getOrDefault("slotAddresses", SerialQuadConfigurationTable.DEFAULT_SLOT_ADDRESSES)); //$NON-NLS-1$
      // Setting the types recomputes the addresses, so addresses given in the map are replaced.
      this.setSlotTypes((String[]) map.getOrDefault("slotTypes", SerialQuadConfigurationTable.DEFAULT_SLOT_TYPES)); //$NON-NLS-1$
    }
    else
      this.slConfigurationTable.set(map);
  }

  /**
   * Set the base address for this table.
   * 
   * @param baseAddress
   *          The base address, 128 or 176. Values from 176 to 351 are
   *          interpreted as 176, all others as 128.
   * 
   * @throws IllegalArgumentException
   *           if the baseAddress is outside of the allowable bounds
   */
  public void setBaseAddress(int baseAddress)
  {
    // Integer division yields 1 only for 176..351, which become 176; everything else, including
    // negatives, becomes 128, so the exception below is never reached.
    baseAddress = (baseAddress / 176 == 1 ? 176 : 128);

    if (baseAddress != 128 && baseAddress != 176)
      throw new IllegalArgumentException("The base address must be 128 or 176."); //$NON-NLS-1$

    this.baseAddress = baseAddress;
  }

  @Override
  public void setBytes(final char[] buffer, int slot)
  {
    if(slot != 10)
      this.setBytesLocal(buffer);
    else
      this.slConfigurationTable.setBytes(buffer, slot);
  }
  
  /**
   * Deserialize only the quad table itself; an invalid CRC resets it to defaults
   * 
   * @param buffer
   *          The char[] representing the configuration
   */
  public void setBytesLocal(final char[] buffer)
  {
    // Unlike the C-Rover table, a bad CRC here resets this table to its defaults.
    if (!CRC16CCITT.hasValidCRC(buffer))
    {
      this.fillDefault();
      return;
    }

    // have to translate - keeping same value, but need the type to match
    ByteBuffer data = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(buffer));
    data.order(ByteOrder.LITTLE_ENDIAN);

    // Parse the data from buffer
    this.version = data.getShort();
    // The stored tableSize comes from the data and decides the buffer size on the next serialize.
    this.tableSize = data.getShort();

    //set up for iteration through the slot addresses and types
    for(int i = 0; i < NUM_OF_MODULE_SLOTS; i++)
    {
      // Read configured slot addresses and types.
      this.slotAddresses[i] = (data.get() & 0xff);
    
      // Read the slot type
      byte[] slotTypeByteArr = new byte[23];
      data.get(slotTypeByteArr, 0, 23);
      // trim removes the zero padding along with any leading or trailing spaces in the type.
      String slotType = new String(slotTypeByteArr, StandardCharsets.UTF_8).trim();
      this.slotTypes[i] = slotType;
    }
  }

  public void setSLConfigurationTable(SerialSLConfigurationTable table)
  {
    this.slConfigurationTable = table;
  }

  /**
   * @param slotAddresses
   *          The slot addresses to set.
   */
  public void setSlotAddresses(int[] slotAddresses)
  {
    // Exactly four entries are required; the array is stored as given, not copied.
    if(slotAddresses == null || slotAddresses.length != NUM_OF_MODULE_SLOTS)
      throw new IllegalArgumentException("There must be 4 specified addresses for the FE-serial4 card"); //$NON-NLS-1$

    this.slotAddresses = slotAddresses;
  }

  /**
   * @param moduleTypes
   *          The module slot types to set.
   */
  public void setSlotTypes(String[] moduleTypes)
  {
    if(moduleTypes == null || moduleTypes.length != NUM_OF_MODULE_SLOTS)
      throw new IllegalArgumentException("There must be 4 specified slot types for the FE-serial4 card"); //$NON-NLS-1$

    this.slotTypes = moduleTypes;
    // Addresses are always derived from the types and base address once the types change.
    this.updateModuleAddresses();
  }

  /**
   * @param tableSize the tableSize to set
   */
  public void setTableSize(int tableSize)
  {
    this.tableSize = tableSize;
  }

  /**
   * @param version
   *          The version to set.
   */
  public void setVersion(int version)
  {
    this.version = version;
  }

  @Override
  public JsonNode toJsonNode()
  {
    // This table has no JSON form; callers must not request one.
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append("Version:             ").append(this.getVersion()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    result.append("Table Size:          ").append(this.getTableSize()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    result.append("Base Address:        ").append(this.getBaseAddress()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    
    for(int i = 0; i < NUM_OF_MODULE_SLOTS; i++)
    {
      // These lines print the per-slot addresses stored in slotAddresses, under a label reading
      // Base Address.
      result.append("Base Address ").append(i).append(":      ").append(this.getSlotAddresses()[i]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      result.append("Slot Type ").append(i).append(":         ").append(this.getSlotTypes()[i]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    return result.toString();
  }

  /**
   * Re-calculate the addresses of all configured module slots
   */
  public void updateModuleAddresses()
  {
    for(int i = 0; i < NUM_OF_MODULE_SLOTS; i++)
    {
      if("".equals(this.slotTypes[i])) //$NON-NLS-1$
      {
        this.slotAddresses[i] = 0;
      }
      else
      {
        // Slots are spaced 12 addresses apart starting at the base, e.g. base 176 gives 176, 188,
        // 200, 212.
        this.slotAddresses[i] = this.baseAddress + 12 * i;
      }
    }
  }
}
