/*
 * Relays each click on any view it is attached to, together with the four radio buttons and a
 * shared int array, to MainActivity.selectPremium.
 */
package com.alveto.lockdown;

import android.widget.RadioButton;

/** Forwards clicks on the radio buttons to {@link MainActivity}. */

public final class RadioClickListener implements android.view.View.OnClickListener{

    public final RadioButton radioOne;
    public final RadioButton radioTwo;
    public final RadioButton radioThree;

    public final RadioButton radioFour;
    /**
     * This is the same array the caller passed, not a copy, so a change to its elements made
     * through this field is seen by every other holder of that array.
     */
    public final int[] index;

     public RadioClickListener(
             RadioButton radioOne, RadioButton radioTwo, RadioButton radioThree,
             RadioButton radioFour, int[] index
     ) {
         this.radioOne = radioOne;
         this.radioTwo = radioTwo;
         this.radioThree = radioThree;

         this.radioFour = radioFour;
         this.index = index;
    }

    @Override
    public final void onClick(android.view.View view) {
        MainActivity.selectPremium(radioOne, radioTwo, radioThree, radioFour, index, view);
    }
}
