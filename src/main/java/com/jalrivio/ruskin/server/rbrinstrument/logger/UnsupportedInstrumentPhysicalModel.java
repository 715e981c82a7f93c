/*
 * Models an instrument whose commands this server does not support: it reports itself unsupported,
 * does no setup and returns an unknown state. Identity still comes from the logger's "id" reply,
 * which fills in the model, serial and firmware fields. The command handler is chosen on first use
 * by probing the "id" reply, and is then cached in commandhandler.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.Gen4CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Map;

import org.apache.log4j.Logger;

public class UnsupportedInstrumentPhysicalModel extends PhysicalL2
{

   private static final Logger LOG = Logger.getLogger(UnsupportedInstrumentPhysicalModel.class);

   public UnsupportedInstrumentPhysicalModel(ITransport transport, Map<String, String> id)
   {
      super(transport, id);
      description.setFirmwareType(FirmwareType.UNKNOWN);
   }
   
   @Override
   public boolean isConnected()
   {
      try
      {
         // Any exception while reading or parsing the id reply counts as not connected; a
         // successful read also refreshes the description.
         parseIDCommand(readMapFromLogger("id", "(.*)\r\n"));
      }
      catch ( Exception e )
      {
         return false;
      }
      return true;
   }

   @Override
   public boolean isSupported()
   {
      return false;
   }

   @Override
   protected synchronized void setup() throws InstrCommException
   {
   }

   @Override
   public synchronized InstrumentState getInstrumentState() throws InstrCommException
   {
      return Gen4InstrumentState.UNKNOWN;
   }

   @Override
   public void initialise()
   {
      lifecycle.setInitialising(true);
      try
      {
         // If instrumentFound fails, the error goes into lifecycle and initialize is tried
         // instead; the initialising flag is cleared afterwards on both paths.
         getServer().instrumentFound();
      }
      catch ( InstrCommException e )
      {
         lifecycle.setErrorMessage(e.getMessage());
         LOG.error(e.getMessage(), e);
         lifecycle.setFailToInterrogate(true);
         try
         {
            getServer().initialize();
         }
         catch ( InstrCommException e1 )
         {
            LOG.error(e1.getMessage(), e1);
         }
      }
      lifecycle.setInitialising(false);
   }

   @Override
   protected void parseIDCommand(Map<String, String> id)
   {
      if ( id.containsKey("model") )
         description.setModel(Model.getModel(id.get("model")));
      if ( id.containsKey("serial") )
         description.setSerialID(id.get("serial"));

      // "sn" is applied after "serial", so it wins when a reply has both keys; "fwversion"
      // likewise overrides "version".
      if ( id.containsKey("sn") )
         description.setSerialID(id.get("sn"));

      if ( id.containsKey("version") )
      {
         String firmware = id.get("version");
         description.setFirmwareString(firmware);
      }
      if ( id.containsKey("fwversion") )
      {
         String firmware = id.get("fwversion");
         description.setFirmwareString(firmware);
      }
   }

   @Override
   protected L2CommandHandler getCommandHandler()
   {
      // The handler is built only once, so the probe command in isGen3CommandSet runs only on the
      // first call.
      if ( commandhandler == null )
      {
         if ( isGen3CommandSet() )
            commandhandler = new L2CommandHandler(getTransportIO());
         else
            commandhandler = new Gen4CommandHandler(getTransportIO());
      }
      return commandhandler;
   }

   private boolean isGen3CommandSet()
   {
      L2CommandHandler temporaryCommandHandler = new L2CommandHandler(getTransportIO());
      
      try
      {
         String response = temporaryCommandHandler.readValueFromLogger("id", "(.*)\r\n");
         // A comma in the reply picks the L2CommandHandler; a reply such as "a,b" gives true. A
         // communication failure gives false, which picks the Gen4CommandHandler.
         return response.contains(",");
      }
      catch ( InstrCommException e )
      {
         return false;
      }
   }

}
