package com.brameto.client.protocol;

import com.brameto.support.Pair;

/**
 * One server of a CHIME answer: its address and its relative idle capacity.
 */
public class ChimeRecord
{
    private final Pair<String, Integer> m_connectInfo;
    private final double m_metric;

    /**
     * Creates the record; a negative capacity counts as none.
     */
    public ChimeRecord(String host, Integer port, Double capacity)
    {
        m_connectInfo = new Pair<String, Integer>(host, port);
        m_metric = Math.max(0.0, capacity);
    }

    /**
     * @return the weight of this server when one is picked at random.
     */
    public double getMetric()
    {
        return m_metric;
    }

    /**
     * @return the host and port of the server.
     */
    public Pair<String, Integer> getConnectInfo()
    {
        return m_connectInfo;
    }
}
