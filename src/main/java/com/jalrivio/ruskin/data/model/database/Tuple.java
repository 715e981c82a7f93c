/*
 * Holds one key/value row tied to a deployment and offers lookups that turn a list of such rows
 * into typed numbers, taking the first row whose key matches and 0 when none does.
 */
package com.jalrivio.ruskin.data.model.database;

import java.util.List;
import java.util.Optional;

public class Tuple
{
    private final int deploymentId;
    private final String key;
    private final String value;

    public Tuple(int deploymentId, String key, String value)
    {
        this.deploymentId = deploymentId;
        this.key = key;
        this.value = value;
    }

    public int getDeploymentId()
    {
        return deploymentId;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * A matching value that is not an integer string, such as "1.5", makes parseInt throw
     * NumberFormatException.
     */
    public static int intFromTuples(String key, List<Tuple> tuples)
    {
        int value = 0;
        Optional<Tuple> optional = tuples.stream()
                .filter(t -> t.getKey().equals(key))
                .findFirst();

        if (optional.isPresent())
        {
            value = Integer.parseInt(optional.get().getValue());
        }

        return value;
    }

    public static double doubleFromTuples(String key, List<Tuple> tuples)
    {
        double value = 0d;
        Optional<Tuple> optional = tuples.stream()
                .filter(t -> t.getKey().equals(key))
                .findFirst();

        if (optional.isPresent())
        {
            value = Double.valueOf(optional.get().getValue());
        }

        return value;
    }
}
