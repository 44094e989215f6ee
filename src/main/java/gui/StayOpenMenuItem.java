/*
 * Menu item that records the open menu path whenever it is armed and restores that path after a
 * click. The path is static, so all instances share one recorded path. The three constructors
 * differ only in the superclass constructor they call.
 */
package gui;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StayOpenMenuItem extends JMenuItem {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Shared by every instance and overwritten by whichever item was armed last while showing.
     */
    private static MenuElement[] _path;

    public StayOpenMenuItem(String text) {
        super(text);
        
        getModel().addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                // The path is saved only while the item is armed and on screen, so the last saved
                // path is the menu chain that led to this item.
                if (getModel().isArmed() && isShowing()) {
                    _path = MenuSelectionManager.defaultManager().getSelectedPath();
                }
            }
        });
    }

    public StayOpenMenuItem(String text, Icon icon) {
        super(text, icon);
        
        getModel().addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                if (getModel().isArmed() && isShowing()) {
                    _path = MenuSelectionManager.defaultManager().getSelectedPath();
                }
            }
        });
    }

    public StayOpenMenuItem(String text, int mnemonic) {
        super(text, mnemonic);
        
        getModel().addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                if (getModel().isArmed() && isShowing()) {
                    _path = MenuSelectionManager.defaultManager().getSelectedPath();
                }
            }
        });
    }

    @Override
    public void doClick(int pressTime) {
        super.doClick(pressTime);
        // Reselects the path saved before the click, so the menu chain that led to this item is
        // shown again after the click is handled.
        MenuSelectionManager.defaultManager().setSelectedPath(_path);
    }
}
