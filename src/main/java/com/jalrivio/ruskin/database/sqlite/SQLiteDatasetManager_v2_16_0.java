/*
 * Extends the v2_15_0 dataset manager so channel inserts, deployment updates and stream-settings
 * saves go through DAOs instead of the parent's own code. Each of the three setup paths
 * (initialize, initializeTables, checkAndCreateSchema) runs the parent step first, then builds a
 * ConnectionProvider over the data source and takes the three DAOs from it. The insert and update
 * methods depend on one of those paths having run, because the DAO fields stay null until then.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.ChannelDao;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.DeploymentsDao;
import com.jalrivio.ruskin.data.model.database.StreamSettingsDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;

public class SQLiteDatasetManager_v2_16_0 extends SQLiteDatasetManager_v2_15_0 {
    private StreamSettingsDao streamSettings;
    private DeploymentsDao deployments;
    private ChannelDao channels;
    /**
     * Protected so subclasses can take further DAOs from the same provider once this class's setup
     * has run.
     */
    protected ConnectionProvider connectionProvider;

    @Override
    public boolean initialize(String filepath, DBInfo dbInfo) {
        boolean init = super.initialize(filepath, dbInfo);
        // getDatasource() is read only after the parent call returns, so the provider wraps
        // whatever data source that call left in place.
        connectionProvider = new ConnectionProvider(getDatasource());
        channels = connectionProvider.getChannelDao();
        deployments = connectionProvider.getDeploymentsDao();
        streamSettings = connectionProvider.getStreamSettingsDao();
        return init;
    }

    @Override
    public boolean initializeTables(int[] channelIndices, String datasetFileName) {
        boolean init = super.initializeTables(channelIndices, datasetFileName);
        connectionProvider = new ConnectionProvider(getDatasource());
        channels = connectionProvider.getChannelDao();
        deployments = connectionProvider.getDeploymentsDao();
        streamSettings = connectionProvider.getStreamSettingsDao();
        return init;
    }

    @Override
    public void insertStreamSettings(StreamSettings settings) {
        // Throws NullPointerException if no setup path has run yet.
        streamSettings.saveStreamSettings(settings);
    }

    @Override
    public int updateDeployment(Deployment deployment) {
        return deployments.updateDeployment(deployment);
    }

    @Override
    public int insertChannel(Channel channel) {
        return channels.insertChannel(channel);
    }

    @Override
    public void checkAndCreateSchema(int[] channelIndices) {
        super.checkAndCreateSchema(channelIndices);
        connectionProvider = new ConnectionProvider(getDatasource());
        channels = connectionProvider.getChannelDao();
        deployments = connectionProvider.getDeploymentsDao();
        streamSettings = connectionProvider.getStreamSettingsDao();
        // Each DAO validates its own table only after the parent has checked and created the
        // schema.
        channels.validate();
        deployments.validate();
        streamSettings.validate();
    }
}
