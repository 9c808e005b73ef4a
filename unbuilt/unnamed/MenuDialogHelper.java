/*
 * Connects a menu to an alert dialog. Clicks on list rows run the matching menu item. Menu or Back
 * presses close the menu and dismiss the dialog. Other keys are tried as menu shortcuts.
 * Dismissing the dialog tells the list presenter the menu closed, and a menu-closed callback
 * dismisses the dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public final class MenuDialogHelper implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MenuPresenterCallback {
    public MenuBuilderHolder menuBuilder;
    public AlertDialogWrapper dialog;
    public ListMenuPresenter listPresenter;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MenuBuilder menuBuilder = this.menuBuilder;
        ListMenuPresenter listMenuPresenter = this.listPresenter;
        // The adapter is created on first click if the presenter has none yet, so the row index
        // can be mapped to a menu item.
        if (listMenuPresenter.adapter == null) {
            listMenuPresenter.adapter = new ListMenuAdapter(listMenuPresenter);
        }
        menuBuilder.performItemAction(listMenuPresenter.adapter.getItem(i), null, 0);
    }

    @Override // unnamed.MenuPresenterCallback
    public final void onMenuClosed(MenuBuilder menuBuilder, boolean z) {
        AlertDialogWrapper alertDialogWrapper;
        // The dialog is dismissed when the whole menu closes (z true) or when the closed menu is
        // this helper's own.
        if ((z || menuBuilder == this.menuBuilder) && (alertDialogWrapper = this.dialog) != null) {
            alertDialogWrapper.dismiss();
        }
    }

    @Override // unnamed.MenuPresenterCallback
    public final boolean onSubMenuSelected(MenuBuilder menuBuilder) {
        return false;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.listPresenter.onCloseMenu(this.menuBuilder, true);
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        Window window;
        View decorView;
        KeyEvent.DispatcherState keyDispatcherState;
        View decorView2;
        KeyEvent.DispatcherState keyDispatcherState2;
        MenuBuilder menuBuilder = this.menuBuilder;
        // Only keycodes 82 (Menu) and 4 (Back) are handled here. A first, non-repeated key-down
        // starts tracking, and only a matching, uncancelled tracked key-up closes the menu. This
        // means a release without its own press does nothing.
        if (i == 82 || i == 4) {
            if (keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0) {
                Window window2 = this.dialog.getWindow();
                if (window2 != null && (decorView2 = window2.getDecorView()) != null && (keyDispatcherState2 = decorView2.getKeyDispatcherState()) != null) {
                    keyDispatcherState2.startTracking(keyEvent, this);
                    return true;
                }
            } else if (keyEvent.getAction() == 1 && !keyEvent.isCanceled() && (window = this.dialog.getWindow()) != null && (decorView = window.getDecorView()) != null && (keyDispatcherState = decorView.getKeyDispatcherState()) != null && keyDispatcherState.isTracking(keyEvent)) {
                menuBuilder.close(true);
                dialogInterface.dismiss();
                return true;
            }
        }
        // Any key not consumed above, including a Menu or Back press when the window or dispatcher
        // state is missing, falls through to the menu's shortcut lookup.
        return menuBuilder.performShortcut(i, keyEvent, 0);
    }
}
