package com.jalrivio.ruskin.rcp.handlers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.data.configuration.json.BomConfigurationSelector;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class AutoDeploySettingsHandler extends AbstractHandler {
	private static final Logger LOG = Logger.getLogger(AutoDeploySettingsHandler.class);
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		AutoDeploySettingsDialog dialog = new AutoDeploySettingsDialog(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
		dialog.open();
		return null;
	}
	
	/**
	 * Returns the deployment block of the last deployment file, or null when there is no file or
	 * it can't be read.
	 */
	public static Deployment getDeploymentSettings() {
		File deploymentFile = ClientL2Model.getLastDeploymentFile(true);
		if(deploymentFile != null) {
			try {
				byte[] data = Files.readAllBytes(Path.of(deploymentFile.getPath()));
				// The cast assumes the selector returns a schema-2 configuration for this file.
				BomConfigurationSchema2 configuration = (BomConfigurationSchema2)BomConfigurationSelector.get(data);
				
				return configuration.getDeploymentDeployment();
				
			} catch (IOException e) {
				LOG.error("Failed to parse deployment file: " + e.getMessage());
			}			
		}

		return null;
	}

	public static class AutoDeploySettingsDialog extends RBRTitleAreaDialog {

		protected AutoDeploySettingsDialog(Shell parentShell) {
			super(parentShell, Messages.AutoDeploySettingsDialog_Title, Messages.AutoDeploySettingsDialog_Message, 700, 500);
		}
		
	    @Override
	    protected Control createDialogArea(Composite parent) {
	        Composite composite = (Composite) super.createDialogArea(parent);
	        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	        // Minimums keep the dialog area from shrinking below the text box's 700x400 hint.
	        gd.minimumHeight = 400;
	        gd.minimumWidth = 700;
	        composite.setLayoutData(gd);
	        composite.setLayout(GridLayoutFactory.getBuilder().withLeftMargin(10).withRightMargin(5).build());
	        
	        Deployment deployment = getDeploymentSettings();
	        if(deployment == null) {
	        	renderNoDeployment(composite);
	        } else {
		        renderDeployment(composite, deployment);        	
	        }
	        
	        // Relayout after content is built conditionally, so either rendering gets sized.
	        composite.layout(true);
        	composite.update();

	        return composite;
	    }
	    
	    private void renderDeployment(Composite parent, Deployment deployment) {
	    	Composite c = CompositeFactory.getDefaultComposite(parent, 1);
	    	
	    	// convert object to formatted JSON string
    		ObjectMapper mapper = new ObjectMapper();
    		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	    	String jsonString = null;
    		try {
    			// skip power block
    			deployment.setPower(null);
    			jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(deployment);
    		} catch (JsonProcessingException e) {
    			LOG.error("Could not parse deployment JsonNode : " + e.getMessage());
    		}
	    	
    		Text readOnlyText = new Text(c, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    		gd.heightHint = 400;
    		gd.widthHint = 700;
    		readOnlyText.setLayoutData(gd);
    		// If serialisation failed jsonString is still null here.
    		readOnlyText.setText(jsonString);
	    }
	    
	    private void renderNoDeployment(Composite parent) {
	    	Group group = GroupFactory.getGroup(
				parent, 
				1, 
				Messages.AutoDeploySettingsDialog_DeploymentGroup, 
				true, 
				true, 
				GroupFactory.SYSTEM_DEFAULT);
	    	LabelFactory.getLabel(group, Messages.AutoDeploySettingsDialog_DeploymentGroup_NoInfo, LabelFactory.SYSTEM_DEFAULT);
	    }
	    
	    /**
	     * Only a dismiss button is created, mapped to cancel, so the dialog never returns OK.
	     */
	    @Override
	    protected void createButtonsForButtonBar(Composite parent) {
	    	createButton(
				parent, 
				IDialogConstants.CANCEL_ID, 
				Messages.AutoDeploySettingsDialog_DismissButton, 
				false);			
	    }
		
	}
}
