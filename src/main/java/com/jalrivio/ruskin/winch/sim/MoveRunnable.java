/*
 * Simulates cable motion on its own thread. run steps the shared WinchState position every 10 ms
 * until its keep-alive budget runs out or a limit stops it, then sets the state's velocity to
 * zero. keepAlive calls from the commanding thread refill the budget and can reverse direction.
 * Each step first releases the limit flag for the opposite direction, then checks the zero and
 * cable-length limits.
 */
package com.jalrivio.ruskin.winch.sim;

import com.jalrivio.ruskin.winch.WinchState;

import org.apache.log4j.Logger;

public class MoveRunnable implements Runnable
{

   private static final Logger LOG = Logger.getLogger(MoveRunnable.class);

   /**
    * Keep-alive budget in milliseconds; at 10 ms per step, 15 steps run if nothing renews it.
    */
   private static final int MOVE_PERIOD = 150;

   private volatile WinchState state;
   private volatile float velocity;
   private boolean payingOut;
   private boolean payingIn;
   private boolean isDrumLimit;

   /**
    * Read and written by both threads: run counts it down while keepAlive refills it.
    */
   private volatile int keepAlive = MOVE_PERIOD;

   public MoveRunnable(WinchState state, float velocity)
   {
      this.state = state;
      this.velocity = velocity;
      // Direction is set at construction; a later keepAlive with the opposite sign changes
      // velocity and these flags.
      this.payingOut = velocity > 0;
      this.payingIn = !this.payingOut;
      this.isDrumLimit = state.getLimitSwitchLeft();
   }

   public void keepAlive(float velocity)
   {
      this.payingOut = velocity > 0;
      this.payingIn = !this.payingOut;
      this.velocity = velocity;
      this.keepAlive = MOVE_PERIOD;
   }

   @Override
   public void run()
   {
      int iterationLength = 10;

      state.setVelocity(velocity);
      while (keepAlive > 0)
      {
         disengageLimitSwitches();

         if (limitSwitchTriggered() || drumLimitReached())
         {
            break;
         }

         keepAlive -= iterationLength;

         state.setPosition(calculateNewPosition(state, iterationLength));

         LOG.debug(String.format("WINCH SIM : move %.2f m/s to %.0f mm", velocity, state.getPosition()));

         try
         {
            Thread.sleep(iterationLength);
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }

      }
      state.setVelocity(0F);
   }

   private float calculateNewPosition(WinchState currentState, int iterationLength)
   {
      // Each step adds velocity times 15, so velocity 2 moves the position by 30 per step, or 450
      // over an unrenewed budget.
      return (float) (state.getPosition() + (velocity * (iterationLength * 1.5)));
   }

   private void disengageLimitSwitches()
   {
      if (state.getLimitSwitchRight() && payingOut)
      {
         state.setLimitSwitchRight(false);
      }
      if (isDrumLimit && payingIn)
      {
         isDrumLimit = false;
         state.setLimitSwitchLeft(isDrumLimit);
      }
   }

   private boolean drumLimitReached()
   {

      // Only paying out hits this limit, at cable length times 1000 (350 gives 350000), and only
      // while override is off.
      if ((state.getCableLength() * 1000) <= state.getPosition() && !state.isLimitSwitchOverrideEnabled() && payingOut)
      {

         isDrumLimit = true;
         state.setLimitSwitchLeft(isDrumLimit);
      }

      return isDrumLimit;
   }

   private boolean limitSwitchTriggered()
   {
      // Reaching zero always sets the right switch but stops only a pay-in; a pay-out continues
      // and the next step releases it.
      if (state.getPosition() <= 0)
      {
         state.setLimitSwitchRight(true);
         if (velocity < 0)
         {
            return true;
         }
      }

      return false;
   }
}
