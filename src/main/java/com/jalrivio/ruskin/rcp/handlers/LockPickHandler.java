package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Opens a dialog that computes a lock code from a serial number and an instrument time.
 */
public class LockPickHandler extends AbstractHandler
{

    private static class LockPickDialog extends RBRTitleAreaDialog
    {

        private final static String TITLE = "Lock pick";
        private final static String TITLE_MESSAGE = "Generates the lock code for a serial number and time";

        private final static String LABEL_LOCK_CODE = "Lock code: ";
        private final static String LABEL_TIME = "Time";
        private final static String LABEL_SERIAL_NUMBER = "S/N";

        /**
         * The lock code is recomputed on every edit of either field. Verification is not used.
         */
        private class ComputeLockCodeListener implements ModifyListener, VerifyListener
        {
            @Override
            public void modifyText( ModifyEvent event )
            {
                Integer serialNumber;
                try
                {
                    // A serial number that is empty or not an integer clears the output instead of
                    // showing a stale code.
                    serialNumber = Integer.parseInt( loggerSerialNumber.getText() );
                }
                catch( NumberFormatException e )
                {
                    lockcode.setText( "" );// !NON-NLS-1$
                    return;
                }

                long date;
                try
                {
                    // Any parse failure on the time clears the output, because the parser may
                    // throw more than NumberFormatException.
                    date = TimeUtils.parseInstantFromLogger2( loggerTime.getText() );
                }
                catch( Exception e )
                {
                    lockcode.setText( "" );// !NON-NLS-1$
                    return;
                }

                Long key = computeKey( date, serialNumber );
                lockcode.setText( key.toString() );
            }

            @Override
            public void verifyText( VerifyEvent event )
            {
                // nothing to do
            }

            /**
             * The 32-bit code is built from two 16-bit words. The high word is the top half of the
             * serial number XOR the CRC of the time. The low word is the low 16 bits of the logger
             * seconds XOR the CRC of the serial number.
             */
            private Long computeKey( long date, int serialNumber )
            {
                long secondsSinceYear2000 = TimeUtils.calculateSecondsFromLoggerEpoch( date );
                char[] serial = L2HexUtilities.intArrayToCharArray( new int[] {serialNumber} );
                // The seconds are narrowed to int before hashing, so only the low 32 bits feed the
                // time CRC.
                char[] time = L2HexUtilities.intArrayToCharArray( new int[] {(int)secondsSinceYear2000} );

                int serialCRC = CRC16CCITT.calculateCRC( serial );
                int timeCRC = CRC16CCITT.calculateCRC( time );

                // For example, serial 0x00012345 gives a high half of 0x0001, which is then XORed
                // with timeCRC. The & 0xFFFF mask keeps each word at 16 bits.
                long MSW = ( ( serialNumber >> 16 & 0xFFFF ) ^ timeCRC ) & 0xFFFF;
                long LSW = ( ( secondsSinceYear2000 & 0xFFFF ) ^ serialCRC ) & 0xFFFF;

                // The result always fits in 0..0xFFFFFFFF, which is why it is returned as a Long
                // rather than an int.
                return ( MSW << 16 ) + LSW;
            }
        }

        /**
         * One listener instance is shared by both input fields.
         */
        private final ComputeLockCodeListener computeLockCodeListener = new ComputeLockCodeListener();

        private Text loggerSerialNumber;
        private Text loggerTime;
        private Text lockcode;

        public LockPickDialog( Shell parentShell )
        {
            super( parentShell, TITLE, TITLE_MESSAGE, 350, 250 );
        }

        @Override
        protected Control createDialogArea( Composite parent )
        {
            Composite area = (Composite)super.createDialogArea( parent );

            // set the layout
            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 1;
            area.setLayout( gridLayout );

            // create the input fields and the lock code output
            createWidgets( area );  

            return area;
        }

        private void createWidgets( Composite parent )
        {
            Composite mainComposite = new Composite( parent, ( SWT.NONE ) );
            GridLayout mainCompositeGL = new GridLayout( 2, false );
            mainComposite.setLayout( mainCompositeGL );
            GridData mainCompositeGD = new GridData( SWT.FILL, SWT.FILL, true, false );
            mainComposite.setLayoutData( mainCompositeGD );

            {
                Label serialNumberLabel = new Label( mainComposite, ( SWT.NONE ) );
                serialNumberLabel.setText( LABEL_SERIAL_NUMBER );

                loggerSerialNumber = new Text( mainComposite, ( SWT.BORDER ) );
                loggerSerialNumber.setText( "" );// !NON-NLS-1$
                GridData loggerSerialNumberGD = new GridData( SWT.FILL, SWT.FILL, false, false );
                loggerSerialNumber.setLayoutData( loggerSerialNumberGD );
                loggerSerialNumber.addModifyListener( computeLockCodeListener );
            }

            {
                Label timeLabel = new Label( mainComposite, ( SWT.NONE ) );
                timeLabel.setText( LABEL_TIME );

                loggerTime = new Text( mainComposite, ( SWT.BORDER ) );
                loggerTime.setText( "" );// !NON-NLS-1$
                GridData loggerTimeGD = new GridData( SWT.FILL, SWT.FILL, true, false );
                loggerTime.setLayoutData( loggerTimeGD );
                loggerTime.addModifyListener( computeLockCodeListener );
            }

            {
                Label separator = new Label( mainComposite, ( SWT.SEPARATOR | SWT.HORIZONTAL ) );
                separator.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 2, 1 ) );
            }

            {
                Label lockCodeLabel = new Label( mainComposite, ( SWT.NONE ) );
                lockCodeLabel.setText( LABEL_LOCK_CODE );

                // The output field is read-only and is only ever written by the listener.
                lockcode = new Text( mainComposite, ( SWT.READ_ONLY ) );
                lockcode.setText( "" );// !NON-NLS-1$
                lockcode.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
            }
        }
    }

    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        LockPickDialog lockpickDialog = new LockPickDialog( PlatformUI.getWorkbench().getModalDialogShellProvider().getShell() );
        lockpickDialog.open();

        return null;
    }
}
