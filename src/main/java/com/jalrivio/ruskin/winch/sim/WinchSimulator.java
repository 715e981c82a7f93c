/*
 * Simulates a winch controller behind a UDP endpoint. run starts the UdpConnection, built around
 * this simulator, on its own thread. acceptCommand dispatches each ControlCommand it is given on
 * the command id, reads or updates one shared WinchState, and returns the response. Move commands
 * are clamped and passed to a MoveRunnable thread that advances the same state's position;
 * repeated moves renew that thread instead of starting new ones. Setters store values and
 * acknowledge with the bare command id, while queries read the state back, some packed by hand
 * into 26-byte buffers.
 */
package com.jalrivio.ruskin.winch.sim;

import com.jalrivio.ruskin.winch.ControlCommand;
import com.jalrivio.ruskin.winch.UdpConnection;
import com.jalrivio.ruskin.winch.WinchState;
import com.jalrivio.ruskin.winch.response.BaseWinchResponse;
import com.jalrivio.ruskin.winch.response.StatusWords;

import org.apache.log4j.Logger;

public class WinchSimulator implements Runnable
{

   private static final Logger LOG = Logger.getLogger(WinchSimulator.class);

   /**
    * Limits use the simulation's sign convention, where pay-out is positive; getLimitedVelocity
    * clamps to this range.
    */
   private static final float MAXIMUM_PAY_OUT_VELOCITY = +12F;
   private static final float MAXIMUM_PAY_IN_VELOCITY = -5F;

   public static void main(String[] args)
   {
      new WinchSimulator().run();
   }

   /**
    * Shared with the mover thread, which writes position, velocity and limit switches while
    * commands read and change the same object.
    */
   private volatile WinchState state = new WinchState();
   private Thread moverThread;
   /**
    * Replaced only once the previous mover thread has finished; touched only in move.
    */
   private MoveRunnable mover;
   private UdpConnection connection;
   private Thread connectionThread;

   public WinchSimulator()
   {
      // Default UDP port 2000.
      this(2000);
   }

   public WinchSimulator(int port)
   {
      connection = new UdpConnection(this, port);
      // Runs after the connection exists, so the state is filled in before run can start serving
      // commands.
      initSimulatorState();
   }

   public BaseWinchResponse acceptCommand(ControlCommand command)
   {
      // Ping is answered from the state's prepared response, ahead of the switch.
      if (command.getId() == ControlCommand.PING)
      {
         return state.getPingResponse();
      }

      BaseWinchResponse response;

      switch (command.getId())
      {
         case ControlCommand.MOVE:
            // The winch pays out on a negative velocity (DotOceanWinch.getDirectionModifier);
            // the simulation counts pay-out positive.
            response = move(-command.getFloat1());
            break;
         case ControlCommand.ADJUST_SPOOLER:
            response = adjustSpooler(command);
            break;
         case ControlCommand.ENABLE_LIMIT_SWITCH_OVERRIDE:
            response = enableLimitSwitchOverride(true);
            break;
         case ControlCommand.DISABLE_LIMIT_SWITCH_OVERRIDE:
            response = enableLimitSwitchOverride(false);
            break;
         case ControlCommand.SET_CABLE_LENGTH_DIAMETER:
            response = setCableLengthAndDiameter(command);
            break;
         case ControlCommand.GET_CABLE_LENGTH_DIAMETER:
            response = new BaseWinchResponse(ControlCommand.GET_CABLE_LENGTH_DIAMETER,
               state.getCableLength(), state.getCableDiameter());
            break;
         case ControlCommand.SET_CABLE_OFFSET:
            response = setCableOffset(command);
            break;
         case ControlCommand.SET_DRUM_ORIGIN:
            response = setDrumOrigin(command);
            break;
         case ControlCommand.SET_MANUAL_SPEEDS:
            response = setManualSpeeds(command);
            break;
         case ControlCommand.GET_MANUAL_SPEEDS:
            response = new BaseWinchResponse(ControlCommand.GET_MANUAL_SPEEDS,
               state.getLowSpeedUp(), state.getLowSpeedDown(), state.getHighSpeedUp(), state.getHighSpeedDown());
            break;
         case ControlCommand.SET_COMMAND_TIMEOUT:
            response = setCommandTimeout(command);
            break;
         case ControlCommand.GET_VERSION_INFO:
            response = getVersionInfo();
            break;
         case ControlCommand.GET_DRUM_CONFIGURATION:
            response = new BaseWinchResponse(ControlCommand.GET_DRUM_CONFIGURATION, state.getDrumWidth(), state.getDrumDiameter());
            break;
         case ControlCommand.SET_SPINDLE_LEFT_LIMIT:
            response = setSpindleLeftLimit(command);
            break;
         case ControlCommand.SET_SPINDLE_RIGHT_LIMIT:
            response = setSpindleRightLimit(command);
            break;
         case ControlCommand.VISIT_SPINDLE_LEFT_LIMIT:
            response = visitSpindleLeftLimit(command);
            break;
         case ControlCommand.VISIT_SPINDLE_RIGHT_LIMIT:
            response = visitSpindleRightLimit(command);
            break;
         case ControlCommand.ENTER_CONFIG_MODE:
            response = enterConfigMode();
            break;
         case ControlCommand.LEAVE_CONFIG_MODE:
            response = leaveConfigMode();
            break;
         case ControlCommand.GET_SPINDLE_SPEED:
            response = getSpindleSpeed();
            break;
         case ControlCommand.SET_SPINDLE_SPEED:
            response = setSpindleSpeed(command);
            break;
         case ControlCommand.MOVE_SPINDLE:
            response = moveSpindle(command);
            break;
         case ControlCommand.SET_MINIMUM_WINDINGS:
            response = setMinimumWindings(command);
            break;
         case ControlCommand.GET_MINIMUM_WINDINGS:
            response = getMinimumWindings();
            break;
         case ControlCommand.GET_CABLE_OFFSET:
            response = new BaseWinchResponse(ControlCommand.GET_CABLE_OFFSET, state.getCableOffset(), 0F);
            break;
         case ControlCommand.RESET_WIRE_ERROR:
            response = resetWireError();
            break;
         case ControlCommand.SET_CREEP_SPEED_AND_DISTANCE:
            response = setCreepSpeedAndDistance(command);
            break;
         case ControlCommand.GET_CREEP_SPEED_AND_DISTANCE:
            response = new BaseWinchResponse(ControlCommand.GET_CREEP_SPEED_AND_DISTANCE, state.getCreepDistance(), state.getCreepSpeed());
            break;
         default:
            // Unknown ids produce no response; the exception goes back to the caller of
            // acceptCommand.
            throw new IllegalArgumentException("Unknown command: " + command);
      }

      return response;
   }

   private BaseWinchResponse adjustSpooler(ControlCommand command)
   {
      // Overwritten by setDrumOrigin, which stores the current position here instead.
      state.setSpoolerOffset(command.getFloat1());
      return new BaseWinchResponse(ControlCommand.ADJUST_SPOOLER);
   }

   private BaseWinchResponse enableLimitSwitchOverride(boolean override)
   {
      // The mover reads this flag when deciding whether the drum limit applies.
      state.enableDrumLimitSwitchOverride(override);
      return new BaseWinchResponse(ControlCommand.ENABLE_LIMIT_SWITCH_OVERRIDE);
   }

   private BaseWinchResponse enterConfigMode()
   {
      // The flag is only stored: no command in this class checks it before acting.
      state.setConfigurationModeActive(true);
      return new BaseWinchResponse(ControlCommand.ENTER_CONFIG_MODE);
   }

   private float getLimitedVelocity(float velocity)
   {
      // Clamps to [-5, 12]: 20 gives 12, -8 gives -5, 3 passes unchanged. Because MOVE negates
      // first, a command value of -20 becomes 12.
      if (velocity > MAXIMUM_PAY_OUT_VELOCITY)
      {
         return MAXIMUM_PAY_OUT_VELOCITY;
      }
      if (velocity < MAXIMUM_PAY_IN_VELOCITY)
      {
         return MAXIMUM_PAY_IN_VELOCITY;
      }
      else
         return velocity;
   }

   private BaseWinchResponse getMinimumWindings()
   {

      // Byte 0 echoes the command id and the 16-bit value follows high byte first in bytes 1 and
      // 2, so the default of 8 windings gives 0 and 8; the other bytes stay zero.
      byte[] bytes = new byte[26];
      bytes[0] = ControlCommand.GET_MINIMUM_WINDINGS;
      bytes[1] = (byte) (state.getMinimumNumberOfWindings() >> 8);
      bytes[2] = (byte) state.getMinimumNumberOfWindings();

      return new BaseWinchResponse(bytes);
   }

   private BaseWinchResponse getSpindleSpeed()
   {
      byte[] bytes = new byte[26];
      bytes[0] = ControlCommand.GET_SPINDLE_SPEED;
      // Same layout as getMinimumWindings: the id, then the speed high byte first.
      bytes[1] = (byte) (state.getSpindleSpeed() >> 8);
      bytes[2] = (byte) state.getSpindleSpeed();

      return new BaseWinchResponse(bytes);

   }

   private BaseWinchResponse getVersionInfo()
   {

      byte[] bytes = new byte[26];
      // Four 16-bit values, each high byte first; with the defaults from initSimulatorState, bytes
      // 1 to 8 are 0, 3, 0, 42, 0, 2, 0, 45.
      bytes[0] = ControlCommand.GET_VERSION_INFO;
      bytes[1] = (byte) (state.getWinchType() >> 8);
      bytes[2] = (byte) state.getWinchType();
      bytes[3] = (byte) (state.getWinchVersion() >> 8);
      bytes[4] = (byte) state.getWinchVersion();
      bytes[5] = (byte) (state.getProtocolVersion() >> 8);
      bytes[6] = (byte) state.getProtocolVersion();
      bytes[7] = (byte) (state.getSoftwareVersion() >> 8);
      bytes[8] = (byte) state.getSoftwareVersion();

      return new BaseWinchResponse(bytes);
   }

   private void initSimulatorState()
   {
      state.setIsSimulated(true);
      state.setControlledBy(1);
      state.setCableDiameter(3F);
      // MoveRunnable multiplies this by 1000, so the drum limit sits at position 350000.
      state.setCableLength(350F);
      state.setDrumWidth(28F);

      // Status bits are combined by adding their bit values.
      state.setStatusWords(StatusWords.MOTOR_ROTATES_BACKWARDS.getBitValue()
         + StatusWords.READY_FOR_OPERATION.getBitValue());

      state.setHighSpeedDown(1.2F);
      state.setHighSpeedUp(1.2F);
      state.setLowSpeedDown(0.6F);
      state.setLowSpeedUp(0.6F);
      state.setMinimumNumberOfWindings((short) 8);
      // At zero the mover's right-limit check already holds, so a first pay-in stops at once while
      // a pay-out proceeds.
      state.setPosition(0F);
      state.setProtocolVersion((short) 2);
      state.setSoftwareVersion((short) 45);
      state.setWinchType((short) 3);
      state.setWinchVersion((short) 42);
      state.setWireError(false);
      state.setWinchInitialized(true);
   }

   private BaseWinchResponse leaveConfigMode()
   {
      state.setConfigurationModeActive(false);
      return new BaseWinchResponse(ControlCommand.LEAVE_CONFIG_MODE);
   }

   private BaseWinchResponse move(float velocity)
   {
      float limitedVelocity = getLimitedVelocity(velocity);
      // The state gets the clamped value at once; the mover sets it again when it starts and
      // zeroes it when it ends.
      state.setVelocity(limitedVelocity);
      // Zero only updates the state: a running mover keeps its own last velocity until its budget
      // runs out, at most 150 ms later.
      if (limitedVelocity == 0F)
      {
         return new BaseWinchResponse(ControlCommand.MOVE);
      }
      else
      {
         // A new mover starts only when none is alive; otherwise the running one takes the new
         // velocity through keepAlive.
         if (moverThread == null || !moverThread.isAlive())
         {
            mover = new MoveRunnable(state, limitedVelocity);
            moverThread = new Thread(mover, "Winch Simulator Mover Thread");
            moverThread.start();
         }
         // Also called right after a fresh start, it refills the budget and sets direction, so
         // MOVE commands arriving less than 150 ms apart keep one thread moving.
         mover.keepAlive(limitedVelocity);
         return new BaseWinchResponse(ControlCommand.MOVE);
      }
   }

   /**
    * Spindle movement is acknowledged without changing any state.
    */
   private BaseWinchResponse moveSpindle(ControlCommand command)
   {
      return new BaseWinchResponse(ControlCommand.MOVE_SPINDLE);
   }

   private BaseWinchResponse resetWireError()
   {
      state.setWireError(false);
      return new BaseWinchResponse(ControlCommand.RESET_WIRE_ERROR);
   }

   @Override
   public void run()
   {
      // Returns once the server thread is started; when main calls run, that thread is non-daemon
      // because it inherits from the main thread, so it keeps the JVM running.
      connectionThread = new Thread(connection, "Winch Simulator UDP Server");
      connectionThread.start();
   }

   public void stop()
   {
      // Only the connection is closed; a running mover ends by itself when its budget expires.
      connection.close();
   }

   private BaseWinchResponse setCableLengthAndDiameter(ControlCommand command)
   {
      // The new length moves the mover's drum limit for later steps.
      state.setCableLength(command.getFloat1());
      state.setCableDiameter(command.getFloat2());
      return new BaseWinchResponse(ControlCommand.SET_CABLE_LENGTH_DIAMETER);
   }

   private BaseWinchResponse setCableOffset(ControlCommand command)
   {
      float existingOffset = state.getCableOffset();
      state.setCableOffset(command.getFloat1());
      // Shifts the position by the change in offset: with offset 0 becoming 100 and position 500,
      // the position becomes 400.
      state.setPosition(existingOffset - state.getCableOffset() + state.getPosition());
      return new BaseWinchResponse(ControlCommand.SET_CABLE_OFFSET);
   }

   private BaseWinchResponse setCommandTimeout(ControlCommand command)
   {
      state.setCommandTimeout(command.getShort1());
      return new BaseWinchResponse(ControlCommand.SET_COMMAND_TIMEOUT);
   }

   private BaseWinchResponse setCreepSpeedAndDistance(ControlCommand command)
   {
      state.setCreepSpeedDistance(command.getFloat2(), command.getFloat1());
      return new BaseWinchResponse(ControlCommand.SET_CREEP_SPEED_AND_DISTANCE);
   }

   private BaseWinchResponse setDrumOrigin(ControlCommand command)
   {
      // The current position must be saved as spooler offset before position and cable offset are
      // zeroed; reversing the order would store 0.
      state.setSpoolerOffset(state.getPosition());
      state.setCableOffset(0F);
      state.setPosition(0F);
      return new BaseWinchResponse(ControlCommand.SET_DRUM_ORIGIN);
   }

   private BaseWinchResponse setManualSpeeds(ControlCommand command)
   {
      LOG.info(String.format(
         "COMMAND: Set manual speeds: LowUp=%f, LowDown=%f, HighUp=%f, HighDown=%f",
         command.getFloat1(),
         command.getFloat2(),
         command.getFloat3(),
         command.getFloat4()));

      state.setLowSpeedUp(command.getFloat1());
      state.setLowSpeedDown(command.getFloat2());
      state.setHighSpeedUp(command.getFloat3());
      state.setHighSpeedDown(command.getFloat4());
      return new BaseWinchResponse(ControlCommand.SET_MANUAL_SPEEDS);
   }

   private BaseWinchResponse setMinimumWindings(ControlCommand command)
   {
      // Stored as a short; getMinimumWindings splits it into two bytes.
      state.setMinimumNumberOfWindings(command.getShort1());
      return new BaseWinchResponse(ControlCommand.SET_MINIMUM_WINDINGS);
   }

   /**
    * Spindle limit setting and visiting are acknowledged without changing any state.
    */
   private BaseWinchResponse setSpindleLeftLimit(ControlCommand command)
   {
      return new BaseWinchResponse(ControlCommand.SET_SPINDLE_LEFT_LIMIT);
   }

   private BaseWinchResponse setSpindleRightLimit(ControlCommand command)
   {
      return new BaseWinchResponse(ControlCommand.SET_SPINDLE_RIGHT_LIMIT);
   }

   private BaseWinchResponse setSpindleSpeed(ControlCommand command)
   {
      // Stored as a short and read back in two bytes by getSpindleSpeed.
      state.setSpindleSpeed(command.getShort1());
      return new BaseWinchResponse(ControlCommand.SET_SPINDLE_SPEED);
   }

   private BaseWinchResponse visitSpindleLeftLimit(ControlCommand command)
   {
      return new BaseWinchResponse(ControlCommand.VISIT_SPINDLE_LEFT_LIMIT);
   }

   private BaseWinchResponse visitSpindleRightLimit(ControlCommand command)
   {
      return new BaseWinchResponse(ControlCommand.VISIT_SPINDLE_RIGHT_LIMIT);
   }

}
