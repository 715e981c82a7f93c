/*
 * Enumerates the update states, each carrying a display message taken from the Messages fields
 * when the enum is initialized; getMessage returns that stored text unchanged.
 */
package com.jalrivio.ruskin.update;

import com.jalrivio.ruskin.rcp.l10n.Messages;

public enum UpdateState
{
  RUNNING(Messages.UpdateState_RUNNING),
  INITIALISING(Messages.UpdateState_INITIALISING),
  ERASING(Messages.UpdateState_ERASING),
  WRITING(Messages.UpdateState_WRITING),
  RESET(Messages.UpdateState_RESETING),
  VERIFY(Messages.UpdateState_VERIFYING),
  FINISHED(Messages.UpdateState_FINISHED),
  FAILED(Messages.UpdateState_FAILED);

  private String message;

  private UpdateState(final String message)
  {
    this.message = message;
  }

  public String getMessage()
  {
    return message;
  }

}
