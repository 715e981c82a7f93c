package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.schedule.regimes.RegimesChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Schedule with up to three regimes, each pairing a boundary with a bin size and a sampling
 * period. Regimes are looked up by their 1-based index, not by list position.
 */
public class RegimesSamplingSchedule extends SamplingSchedule
{
   public static final int DEFAULT_FINAL_BOUNDARY = 0;
   public static final int MAX_REGIMES_COUNT = 3;

   private RegimesChannel channelReference = RegimesChannel.ABSOLUTE;
   protected Direction direction = Direction.ASCENDING;
   protected Integer finalBoundary = DEFAULT_FINAL_BOUNDARY;
   protected boolean enabled = false;
   protected boolean supportsRegimes = false;

   protected final List<RegimeConfiguration> regimes = new ArrayList<>();

   /**
    * Constructs a new default RegimesSamplingSchedule
    * @param supportsRegimes Whether regimes sampling is supported
    */
   public RegimesSamplingSchedule(boolean supportsRegimes)
   {
      // This constructor leaves the mode and label to the superclass defaults and does not force
      // the mode to REGIMES.
      this.supportsRegimes = supportsRegimes;
   }
   /**
    * Constructs a new RegimesSamplingSchedule instance from an existing instance
    * @param oldModel The instance to copy
    */
   public RegimesSamplingSchedule(RegimesSamplingSchedule oldModel)
   {
      // The null check runs before the superclass copy, so a null source fails with this message
      // instead of inside the superclass.
      super(Objects.requireNonNull(oldModel, "RegimesSamplingSchedule cannot be null"));

      this.supportsRegimes = oldModel.supportsRegimes();
      this.enabled = oldModel.isEnabled();
      this.direction = oldModel.getRegimesDirection();
      this.channelReference = oldModel.getRegimesChannel();
      this.finalBoundary = oldModel.getFinalBoundary();

      // Each regime is copied so edits to the copy do not reach the source schedule; addRegime
      // still caps the copy at three.
      for(RegimeConfiguration regime : oldModel.getRegimes())
      {
         RegimeConfiguration newRegime = new RegimeConfiguration(regime);
         addRegime(newRegime);
      }
   }

   /**
    * Constructs a new RegimesSamplingSchedule instance with an
    * uninitialized ID.  The settings of this instance will assume defaults
    * and will need to be configured.
    * @param label Label for schedule
    */
   public RegimesSamplingSchedule(String label)
   {
      super(SamplingMode.REGIMES, label);
      this.supportsRegimes = true;
   }

   /**
    * Legacy Constructor
    * @param label String label
    * @param channelGroups List<ChannelGroup> channel groups
    * @param storedInMemory boolean
    * @param streamMode Stream mode enum
    * @param direction Direction ascending or descending
    * @param channelReference Regimes Channel reference
    * @param finalBoundary Integer final boundary
    * @param regimes List of RegimeConfigurations
    */
   public RegimesSamplingSchedule(
         String label, List<ChannelGroup> channelGroups,
         boolean storedInMemory, StreamMode streamMode,
         Direction direction, RegimesChannel channelReference,
         Integer finalBoundary, List<RegimeConfiguration> regimes)
   {
      super(SamplingMode.REGIMES, label, channelGroups, storedInMemory, streamMode);
      this.direction = direction;
      this.channelReference = channelReference;
      this.finalBoundary = finalBoundary;
      // This bypasses addRegime, so the three-regime cap is not applied and supportsRegimes stays
      // false.
      this.regimes.addAll(regimes);
   }

   public RegimesSamplingSchedule(int id, String label)
   {
      super(id, SamplingMode.REGIMES, label);
      this.supportsRegimes = true;
   }

   public RegimesSamplingSchedule(SamplingSchedule template)
   {
      super(template);
      // The template may carry any mode, so the mode is forced to REGIMES after copying.
      setMode(SamplingMode.REGIMES);
      this.supportsRegimes = true;
   }

   /**
    * Constructs a new RegimesSamplingSchedule instance given a map of parameters
    * and a list of channel groups.
    *
    * @param label The label of this schedule
    * @param sch The map of sampling parameters
    * @param cgs The list of channel groups for this model
    */
   public RegimesSamplingSchedule(String label, Map<String, String> sch, List<ChannelGroup> cgs)
   {
      super(SamplingMode.REGIMES, label, sch, cgs);
      this.supportsRegimes = true;

      // Direction
      direction = Direction.get(sch.getOrDefault("direction", Direction.ASCENDING.toString()));
      // A missing count means one regime. Each regime i reads boundaryi, binsizei and periodi,
      // defaulting to 0, 1.0 and 1000. For example, count=2 reads boundary1, boundary2 and so on.
      // A non-numeric value throws NumberFormatException.
      int regimeCount = Integer.parseInt(sch.getOrDefault("count", "1"));

      // Reference
      channelReference = RegimesChannel.getChannel(sch.getOrDefault("reference", RegimesChannel.ABSOLUTE.getLoggerText()));

      // Final Boundary
      finalBoundary = Integer.parseInt(sch.getOrDefault("finalboundary", Integer.toString(DEFAULT_FINAL_BOUNDARY)));

      // Regime parameters
      for(int i = 1; i <= regimeCount; i++)
         addRegime(new RegimeConfiguration(i,
                                           Integer.parseInt(sch.getOrDefault("boundary" + i, "0")),
                                           Double.parseDouble(sch.getOrDefault("binsize" + i, "1.0")),
                                           Long.parseLong(sch.getOrDefault("period" + i, "1000"))));
   }

   /**
    * Adds a regime to the list.
    * The size is limited to 3 regimes max.
    * @param regime RegimeConfiguration object to add
    */
   public void addRegime(RegimeConfiguration regime)
   {
      // Regimes beyond the third are silently dropped rather than rejected.
      if(regimes.size() < MAX_REGIMES_COUNT)
         regimes.add(regime);
   }

   @Override
   public RegimesSamplingSchedule copy()
   {
      return new RegimesSamplingSchedule(this);
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
         return true;

      if(!super.equals(obj))
         return false;

      if(!(obj instanceof RegimesSamplingSchedule))
         return false;

      // Field equality is decided by comparing each field, including enabled,
      // supportsRegimes and finalBoundary.
      RegimesSamplingSchedule other = (RegimesSamplingSchedule)obj;
      if(Objects.equals(channelReference, other.channelReference)
         && Objects.equals(direction, other.direction)
         && enabled == other.enabled
         && supportsRegimes == other.supportsRegimes
         && Objects.equals(finalBoundary, other.finalBoundary)
         && Objects.equals(regimes, other.regimes))
         return true;

      return false;
   }

   @Override
   public boolean equalsSettings(SamplingSchedule schedule)
   {
      // Unlike equals, this ignores enabled and supportsRegimes.
      if(super.equalsSettings(schedule) && schedule instanceof RegimesSamplingSchedule)
      {
         RegimesSamplingSchedule regime = (RegimesSamplingSchedule)schedule;
         if(Objects.equals(channelReference, regime.channelReference)
            && Objects.equals(direction, regime.direction)
            && Objects.equals(finalBoundary, regime.finalBoundary)
            && Objects.equals(regimes, regime.regimes))
            return true;
      }
      return false;
   }

   /**
    * Returns the fastest sampling period of all the regimes
    * @return long
    */
   @Override
   public long getFastestSamplingPeriod()
   {
      // With no regimes the loop never runs and Long.MAX_VALUE is returned.
      Long fastestSamplingPeriod = Long.MAX_VALUE;
      for(int i = 0; i < getCount(); i++)
      {
         fastestSamplingPeriod = Math.min(fastestSamplingPeriod, regimes.get(i).getSamplingPeriod());
      }

      return fastestSamplingPeriod;
   }

   /**
    * Returns the count of regimes
    * @return Integer
    */
   public Integer getCount()
   {
      return regimes.size();
   }

   /**
    * Returns the final boundary
    * @return Integer
    */
   public Integer getFinalBoundary()
   {
      return finalBoundary;
   }

   /**
    * Returns the regimes reference channel label in lower case.
    * @return String
    */
   public String getReferenceChannelLabel()
   {
      return channelReference.getLoggerText().toLowerCase(Locale.ROOT);
   }

   /*
   RegimeConfiguration accessors
    */

   /**
    * Returns the specified regimes boundary.
    * If the regime does not exist then -1 is returned.
    * @param id Integer
    * @return int
    */
   public int getRegimeBoundary(int id)
   {
      // The -1 sentinel is returned only when no regime has this index.
      return Optional.ofNullable(getRegimeWithId(id)).map(RegimeConfiguration::getBoundary).orElse(-1);
   }

   /**
    * Returns the specified regimes sample period.
    * If the regime does not exist then -1 is returned.
    * @param id Integer
    * @return long
    */
   public long getRegimeSamplingPeriod(int id)
   {
      return Optional.ofNullable(getRegimeWithId(id)).map(RegimeConfiguration::getSamplingPeriod).orElse(-1l);
   }

   /**
    * Get the regime by its ID.
    * If there is no regime found with that ID then null is returned
    * @param id int
    * @return RegimeConfiguration
    */
   public RegimeConfiguration getRegimeWithId(int id)
   {
      for(RegimeConfiguration regime : regimes)
      {
         if(regime.getIndex() == id)
         {
            return regime;
         }
      }
      return null;
   }

   /**
    * Get all of the configured regimes.
    * @return List
    */
   public List<RegimeConfiguration> getRegimes()
   {
      // This returns the live list, so callers can change it without going through the
      // three-regime cap.
      return regimes;
   }

   /*
   End of RegimeConfiguration accessors
    */

   /**
    * Returns the regimes reference solution channel.
    * @return RegimesChannel
    */
   public RegimesChannel getRegimesChannel()
   {
      return channelReference;
   }

   /**
    * Returns the regimes direction.
    * @return Direction
    */
   public Direction getRegimesDirection()
   {
      return direction;
   }

   /**
    * Returns the regimes direction name.
    * @return String
    */
   public String getRegimesDirectionString()
   {
      return direction.getName().toLowerCase(Locale.ROOT);
   }

   /**
    * Gets a list of sample periods for all regimes in this schedule.
    * @return List
    */
   public List<Long> getSamplingPeriods()
   {
      return regimes.stream().map(RegimeConfiguration::getSamplingPeriod).collect(Collectors.toList());
   }

   @Override
   public int hashCode()
   {
      // equals compares these fields as well, so they must stay consistent with it.
      return Objects.hash(super.hashCode(), channelReference, direction, enabled, supportsRegimes, regimes);
   }

   /**
    * Returns true if there are any configurations in the regimes configuration list
    * @return boolean
    */
   public boolean hasRegimes()
   {
      return !regimes.isEmpty();
   }

   /**
    * Populates this schedule with 3 regimes
    */
   public void initializeRegimes()
   {
      // Clearing first guarantees exactly three regimes with indexes 1 to 3.
      regimes.clear();

      for(int i = 1; i <= MAX_REGIMES_COUNT; i++)
         addRegime(new RegimeConfiguration(i));
   }

   /**
    * Returns true if the regimes direction is ascending
    *
    * @return boolean
    */
   public boolean isAscending()
   {
      return direction.isAscending();
   }

   /**
    * Returns true if all of the configured regime boundaries are in the correct order
    * @return boolean
    */
   public boolean isAscendingValid()
   {
      // Ascending requires boundaries that strictly decrease with the index, for example 30 > 20 >
      // 10. A count of zero or more than three gives false. This assumes the regimes carry indexes
      // 1 to count.
      return switch(getCount())
      {
         case 1 -> true;
         case 2 -> getRegimeWithId(1).getBoundary() > getRegimeWithId(2).getBoundary();
         case 3 -> getRegimeWithId(1).getBoundary() > getRegimeWithId(2).getBoundary() && getRegimeWithId(2).getBoundary() > getRegimeWithId(3).getBoundary();
         default -> false;
      };
   }

   /**
    * Returns true if the regimes direction is descending
    *
    * @return boolean
    */
   public boolean isDescending()
   {
      return direction.isDescending();
   }

   /**
    * Returns true if all of the configured regime boundaries are in the correct order
    * @return boolean
    */
   public boolean isDescendingValid()
   {
      // Descending requires boundaries that strictly increase with the index, for example 10 < 20
      // < 30.
      return switch(getCount())
      {
         case 1 -> true;
         case 2 -> getRegimeWithId(1).getBoundary() < getRegimeWithId(2).getBoundary();
         case 3 -> getRegimeWithId(1).getBoundary() < getRegimeWithId(2).getBoundary() && getRegimeWithId(2).getBoundary() < getRegimeWithId(3).getBoundary();
         default -> false;
      };
   }

   /**
    * Returns true if Regimes sampling is enabled
    * @return boolean
    */
   public boolean isEnabled()
   {
      return enabled;
   }

   /**
    * Returns true if the final boundary exists after the ordered regime boundaries
    * @return boolean
    */
   public boolean isFinalBoundaryValid()
   {
      // This compares against the regime whose index equals the count, so it assumes the indexes
      // run 1 to count.
      if(!hasRegimes())
         return false;
      return switch(direction)
      {
         case DESCENDING -> finalBoundary > getRegimeWithId(getCount()).getBoundary();
         case ASCENDING -> finalBoundary < getRegimeWithId(getCount()).getBoundary();
         default -> false;
      };
   }

   /**
    * This method will remove the regime if it exist, otherwise do nothing
    * @param regime RegimeConfiguration to remove
    */
   public void removeRegime(RegimeConfiguration regime)
   {
      regimes.remove(regime);
   }

   /**
    * Updates the number of regimes contained in this model.
    * @param newCount Integer
    */
   public void updateCount(Integer newCount)
   {
      // Growing only happens when the new count is at most three. New regimes take indexes from
      // existing+1 upward, so 1 grown to 3 adds indexes 2 and 3.
      int extistingRegimeCount = regimes.size();
      // Create any/all new regimes index 1-3
      if(extistingRegimeCount < newCount && newCount <= MAX_REGIMES_COUNT)
      {
         for(int i = extistingRegimeCount; i < newCount; i++)
            addRegime(new RegimeConfiguration(i + 1)); // Index from 1-3
      }
      // Must remove all regimes greater than given newCount
      if(extistingRegimeCount > newCount)
      {
         // Removal is by position from the end, so the last regimes in the list are dropped.
         while(regimes.size() != newCount)
            regimes.remove(--extistingRegimeCount);
      }
   }

   /**
    * Updates the final boundary value in this model.
    * @param newBoundary Integer
    */
   public void setFinalBoundary(Integer newBoundary)
   {
      // Only the setters notify listeners. addRegime, removeRegime and updateCount change state
      // silently.
      finalBoundary = newBoundary;
      notifyListeners("finalBoundary");
   }

   /**
    * Sets the enabled flag for regimes sampling
    * @param isEnabled boolean
    */
   public void setIsEnabled(boolean isEnabled)
   {
      enabled = isEnabled;
      notifyListeners("enabled");
   }

   /**
    * Updates the regimes reference solution channel.
    * @param channelId Channel ID string
    */
   public void setRegimesChannel(String channelId)
   {
      channelReference = RegimesChannel.getChannel(channelId);
      notifyListeners("channelReference");
   }

   /**
    * Updates the regimes direction.
    * @param directionId Direction Id enum
    */
   public void setRegimesDirection(Direction directionId)
   {
      direction = directionId;
      notifyListeners("direction");
   }

   /**
    * Returns true if regimes are supported
    * @return boolean
    */
   public boolean supportsRegimes()
   {
      return supportsRegimes;
   }

   @Override
   public Map<String, String> toMap()
   {
      // These keys and formats mirror what the map constructor parses, so a schedule can be
      // written out and read back.
      Map<String, String> map = super.toMap();

      // Direction
      if(getRegimesDirection() != null)
         map.put("direction", getRegimesDirectionString());

      // Count
      if(getCount() != null)
         map.put("count", Integer.toString(getCount()));

      // Reference
      if(getReferenceChannelLabel() != null)
         map.put("reference", getReferenceChannelLabel());

      // Final Boundary
      if(getFinalBoundary() != null)
         map.put("finalboundary", Integer.toString(getFinalBoundary()));

      // Regimes
      for(int i = 1; i <= MAX_REGIMES_COUNT; i++)
      {
         // The loop walks indexes 1 to 3 rather than the list, so a regime with any other index is
         // not written.
         RegimeConfiguration regime = getRegimeWithId(i);
         if(regime != null)
         {
            if(regime.getBoundary() != null)
               map.put("boundary" + i, Integer.toString(regime.getBoundary()));
            if(regime.getBinSize() != null)
               map.put("binsize" + i, Double.toString(regime.getBinSize()));
            if(regime.getSamplingPeriod() != null)
               map.put("period" + i, Long.toString(regime.getSamplingPeriod()));
         }
      }

      return map;
   }

   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("Has regimes:        ").append(supportsRegimes).append("\n");
      builder.append("Enabled:            ").append(enabled).append("\n");
      builder.append("Count:              ").append(getCount()).append("\n");
      builder.append("Direction:          ").append(direction).append("\n");
      builder.append("Channel reference:  ").append(channelReference).append("\n");
      builder.append("Regimes:    ").append("\n");
      for(int i = 0; i < regimes.size(); i++)
         builder.append("\t").append(regimes.get(i)).append("\n");
      builder.append(super.toString()).append("\n");
      return builder.toString();
   }

   /**
    * Returns false if, with three regimes, the boundary of regime 2 lies below or above both of the others.
    *
    * @return boolean
    */
   public boolean verify()
   {
      // Boundary settings for consistency
      if(getCount() == 3 && ((getRegimeWithId(2).getBoundary() < getRegimeWithId(1).getBoundary() && getRegimeWithId(2).getBoundary() < getRegimeWithId(3)
            .getBoundary()) ||
            (getRegimeWithId(2).getBoundary() > getRegimeWithId(1).getBoundary() && getRegimeWithId(2).getBoundary() > getRegimeWithId(3).getBoundary())))
      {
         return false;
      }

      return true;
   }
}
