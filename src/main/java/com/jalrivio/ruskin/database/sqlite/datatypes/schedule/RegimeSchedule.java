package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.refactor.Deployment;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A {@link SamplingMode} which changes sampling rates based on a reference
 * condition.
 *
 */
public class RegimeSchedule extends Schedule
{
    /**
     * Returned by getRegimeSamplingPeriod when no regime has the requested index.
     */
    private static final long NULL_REGIME_SAMPLING_RATE = -1;
    /**
     * The direction defaults to ascending.
     */
    private String direction = Deployment.RegimesDirection.ASCENDING.toString();
    private String reference;
    /**
     * The final boundary is not part of equals or hashCode.
     */
    private int finalBoundary;
    /**
     * The constructor keeps only regimes with a nonzero period; addRegime allows at most three.
     */
    private final List<Regime> regimes = new ArrayList<>();

    /**
     * Default constructor.
     */
    public RegimeSchedule()
    {
        super(SamplingMode.REGIMES);
    }

    public RegimeSchedule(final int id)
    {
        super(id, SamplingMode.REGIMES);
    }

    /**
     * Starts with no regimes.
     */
    public RegimeSchedule(final Schedule baseSchedule)
    {
        this(baseSchedule, new ArrayList<Regime>());
    }

    public RegimeSchedule(final Schedule baseSchedule, final List<Regime> regimes)
    {
        super(baseSchedule);
        // Regimes with a period of 0 are dropped here, and this path does not apply the limit of
        // three.
        this.regimes.addAll(getValid(regimes));
    }

    public RegimeSchedule(final String direction, final String reference)
    {
        super(SamplingMode.REGIMES);
        this.direction = direction;
        this.reference = reference;
    }

    /**
     * Creates a copy of this schedule.
     *
     * @return The new {@code RegimeSchedule}.
     */
    @Override
    public RegimeSchedule copy()
    {
        // The copy carries the base fields, regimes, direction, reference and final boundary.
        final RegimeSchedule copy = new RegimeSchedule(this);
        copy.regimes.addAll(regimes);
        copy.direction = direction;
        copy.reference = reference;
        copy.finalBoundary = finalBoundary;
        return copy;
    }

    // Drops regimes without a sampling period.
    private List<Regime> getValid(final List<Regime> regimes)
    {
        return regimes.stream()
                .filter(r -> r.getSamplingPeriod() != 0)
                .collect(Collectors.toList());
    }

    public void addRegime(final Regime regime)
    {
        // The limit is checked before adding, so the fourth call throws and the list keeps three.
        if (regimes.size() >= 3)
        {
            throw new IllegalStateException("Only three regimes are allowed");
        }

        regimes.add(regime);
    }

    public void addRegimes(final List<Regime> regimes)
    {
        // Adds in order; if the limit is hit partway, the regimes already added stay in the list.
        for (final Regime regime : regimes)
        {
            this.addRegime(regime);
        }
    }

    public int getCount()
    {
        return regimes.size();
    }

    public String getDirection()
    {
        return direction;
    }

    public void setDirection(final String direction)
    {
        this.direction = direction;
    }

    public String getReference()
    {
        return reference;
    }

    public int getFinalBoundary()
    {
        return finalBoundary;
    }

    public void setFinalBoundary(final int finalBoundary)
    {
        this.finalBoundary = finalBoundary;
    }

    public void setReference(final String reference)
    {
        this.reference = reference;
    }

    /**
     * Matches on the regime's own index, not its position in the list; the first match wins, and
     * null means none matched.
     */
    public Regime getRegime(final int index)
    {
        for (final Regime regime : regimes)
        {
            if (regime.getIndex() == index)
            {
                return regime;
            }
        }

        return null;
    }

    /**
     * Gets the timing period of a specific regime.
     *
     * @param index
     *            The index of the {@link Regime}.
     * @return Milliseconds duration of period.
     */
    public long getRegimeSamplingPeriod(final int index)
    {
        return Optional.ofNullable(getRegime(index))
                .map(Regime::getSamplingPeriod)
                .orElse(NULL_REGIME_SAMPLING_RATE);
    }

    /**
     * Gets all {@link Regime}s.
     *
     * @return List of them, possibly empty.
     */
    public List<Regime> getRegimes()
    {
        // Returns the live list, so callers' changes bypass the limit of three.
        return regimes;
    }

    /**
     * Returns true if the {@link #getDirection()} is
     * {@link Deployment.RegimesDirection#ASCENDING}.
     *
     * @return {@code true} if the current regime configuration is considered
     *         ascending, otherwise {@code false}.
     */
    public boolean isAscending()
    {
        return Deployment.RegimesDirection.ASCENDING.toString().equals(direction);
    }

    /**
     * Deletes a regime.
     *
     * @param regime
     *            The regime to delete.
     */
    public void removeRegime(final Regime regime)
    {
        // Removal uses Regime.equals, so it removes the first regime with equal values.
        regimes.remove(regime);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), direction, reference, regimes);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!super.equals(obj))
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        final RegimeSchedule other = (RegimeSchedule) obj;

        if (!Objects.equals(direction, other.direction)
            || !Objects.equals(reference, other.reference)
            || !Objects.equals(regimes, other.regimes)
            || !super.equals(other))
        {
            return false;
        }

        return true;
    }
}
