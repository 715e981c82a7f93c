/*
 * Replaces the inherited product-configuration button area with a two-column white composite that
 * has no top or bottom margin and no vertical spacing. The composite holds a message label across
 * both columns and a Store button. The fields and storeListener it fills in come from
 * ProductConfigurationPage.
 */
package com.jalrivio.ruskin.ui.gen4.asn;

import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;
import com.jalrivio.ruskin.ui.pages.logger3.factory.ProductConfigurationPage;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

public class AsnProductConfigurationPage extends ProductConfigurationPage
{
  public AsnProductConfigurationPage(FormEditor editor, String id, String title, AsnClientModel instrument)
  {
    super(editor, id, title, instrument);
  }

  @Override
  protected void createButtonDisplay(Composite parent)
  {
    buttonComp = CompositeBuilder
        .getBuilder(parent)
        .withNumColumns(2)
        .withMarginHeight(0)
        .withColumnsEqualWidth(false)
        .withVerticalSpacing(0)
        .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
        .withBackground(Colours.WHITE)
        .build();

    // The label spans both columns with a 400-pixel width hint, and it starts as a run of spaces
    // rather than empty text.
    messageLabel = LabelBuilder.getBuilder(buttonComp)
        .withGD(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1))
        .withWidthHint(400)
        .withText("                                      ")
        .withBackground(Colours.WHITE)
        .build();

    // Store starts disabled, and its clicks go to the inherited storeListener.
    storeButton = ButtonBuilder.getBuilder(buttonComp, SWT.PUSH)
        .withGrabExcessHorizontalSpace(false)
        .withBackground(ButtonBuilder.OSCOLOUR)
        .withText("Store")
        .withEnabled(false)
        .withSelectionListener(storeListener)
        .build();
  }
}
