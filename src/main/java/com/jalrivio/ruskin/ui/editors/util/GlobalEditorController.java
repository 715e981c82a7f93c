/*
 * Keeps one properties editor in step with navigator selection and with instruments and datasets
 * being added or removed, through a single shared instance. Additions, initialisation and
 * navigator changes go to openPropertiesEditor, which turns the event's object into an editor
 * input and opens the PropertiesEditor with it. Removals go to closePropertiesEditor, which swaps
 * in the instrument auto search placeholder unless switchEditor says the current editor should
 * stay. The controller holds no editor state of its own and reads EditorManager's current editor
 * each time.
 */
package com.jalrivio.ruskin.ui.editors.util;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.dataset.DatasetAddedEvent;
import com.jalrivio.ruskin.common.events.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.editor.NavigatorChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.PA10InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.WifiInstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentAddedEvent;
import com.jalrivio.ruskin.common.events.tcal.TCalInstrumentRemovedEvent;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.ui.DataSetEditorInput;
import com.jalrivio.ruskin.ui.EditorManager;
import com.jalrivio.ruskin.ui.InstrumentEditorInput;
import com.jalrivio.ruskin.ui.ObjectEditorInput;
import com.jalrivio.ruskin.ui.WinchEditorInput;
import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.views.navigator.model.CalibrationFacilityGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.FactoryGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.LocalInstrumentGroupNode;

import java.util.Objects;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

public class GlobalEditorController
{

  /**
   * Created at class initialisation, and the private constructor leaves this as the only instance.
   */
  private static final GlobalEditorController INSTANCE = new GlobalEditorController();

  public static final GlobalEditorController getInstance() {
    return INSTANCE;
  }

  private final EventManager eventManager = new EventManager(this);

  private GlobalEditorController()
  {
    // Queued on the UI thread. Null matches no type check in createEditorInput, so the first
    // editor shows one of the two auto search placeholders.
    Display.getDefault().asyncExec(() -> openPropertiesEditor(null));
  }

  private void closePropertiesEditor()
  {
    // Nothing is closed here: the current editor is replaced by the auto search placeholder unless
    // switchEditor wants it kept.
    if (switchEditor())
    {
      EditorManager.getManager().
          openEditor(new ObjectEditorInput("Instrument Auto Search"),
                     "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor");
    }
  }

  /**
   * Takes the first matching case, so the order settles overlaps: an object that is both an
   * ITCalInstrument and an IInstrument gets a plain ObjectEditorInput. The result is never null.
   */
  private IEditorInput createEditorInput(Object object)
  {
    IEditorInput ret = null;
    if (object instanceof Winch)
    {
      ret = new WinchEditorInput((Winch) object);
    }
    else if (object instanceof IDataset && DatasetRegistry.getDatasets().stream().anyMatch(dataset -> dataset == (IDataset) object))
    {
        // Reached only for a dataset found in DatasetRegistry by identity (==); an unregistered
        // dataset falls through to the later checks.
        ret = new DataSetEditorInput((IDataset) object);
    }
    else if (object instanceof ITCalInstrument)
      {
        ret = new ObjectEditorInput(object);
      }
    else if (object instanceof IInstrument)
    {
      ret = new InstrumentEditorInput((IInstrument) object);
    }
    else if (object instanceof LocalInstrumentGroupNode)
    {
      ret = new ObjectEditorInput("Local instruments");
    }
    else if (object instanceof FactoryGroupNode)
    {
      ret = new ObjectEditorInput("Factory node");
    }
    else if (object instanceof CalibrationFacilityGroupNode)
    {
      ret = new ObjectEditorInput("Facility node");
    }
    else if (LocalInstrumentManager.getSingleton().isAutoSearch())
    {
          // Fallback for null or any unrecognised object, chosen by the current auto search
          // setting.
          ret = new ObjectEditorInput("Instrument Auto Search");
    }
    else
    {
      ret = new ObjectEditorInput("Not Instrument Auto Search");
    }
    return ret;
  }

  @Subscribe
  public void handleDatasetAdded(DatasetAddedEvent event)
  {
    openPropertiesEditor(event.getDataset());
  }

  @Subscribe
  public void handleDatasetRemoved(DatasetRemovedEvent event)
  {
    IEditorPart activeEditor = EditorManager.getManager().getCurrentEditor();
    // Swaps only when the editor title equals the removed dataset's filename ignoring case, e.g.
    // "Cast.rsk" and "cast.rsk" match; an editor showing anything else stays.
    if (activeEditor != null && activeEditor.getTitle().compareToIgnoreCase(event.getDataset().getFilename()) == 0)
    {
      closePropertiesEditor();
    }
  }

  @Subscribe
  public void handleInstrumentAdded(InstrumentAddedEvent event)
  {
    openPropertiesEditor(event.getInstrument());
  }

  @Subscribe
  public void handleInstrumentInitialisationFinishedEvent(InstrumentInitializedEvent event)
  {
    openPropertiesEditor(event.getInstrument());
  }

  @Subscribe
  public void handleInstrumentRemoved(InstrumentRemovedEvent event)
  {
    closePropertiesEditor();
  }

  @Subscribe
  public void handleNavigatorChanged(NavigatorChangedEvent event)
  {
    openPropertiesEditor(event.getElement());
  }

  @Subscribe
  public void handlePA10Removed(PA10InstrumentRemovedEvent event)
  {
    closePropertiesEditor();
  }

  @Subscribe
  public void handleTCalInstrumentAdded(TCalInstrumentAddedEvent event)
  {
    openPropertiesEditor(event.getInstrument());
  }

  @Subscribe
  public void handleTCalInstrumentRemoved(TCalInstrumentRemovedEvent event)
  {
    closePropertiesEditor();
  }

  @Subscribe
  public void handleWifiRemoved(WifiInstrumentRemovedEvent event)
  {
    closePropertiesEditor();
  }

  private void openPropertiesEditor(Object object)
  {
    IEditorInput input = createEditorInput(object);
    EditorManager.getManager().openEditor(input, "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor");
  }

  /**
   * Returns false, keeping the current editor, only when its input is an ObjectEditorInput whose
   * model is "Instrument Auto Search" or "Local instruments". No active editor, or any other input
   * such as "Factory node", gives true.
   */
  private boolean switchEditor()
  {
    IEditorPart activeEditor = EditorManager.getManager().getCurrentEditor();
    if (activeEditor != null)
    {
      IEditorInput e = activeEditor.getEditorInput();
      if (e instanceof ObjectEditorInput)
      {
        Object model = ((ObjectEditorInput) e).getModel();
        if (Objects.equals(model, "Instrument Auto Search"))
        {
          return false;
        }
        if (Objects.equals(model, "Local instruments"))
        {
          return false;
        }
      }
    }
    return true;
  }

}
