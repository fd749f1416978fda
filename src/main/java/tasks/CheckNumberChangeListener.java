/*
 * Colours a text field's text red when its new content fails Functions.parseNbitNumber for the
 * configured bit count, and black when it parses.
 */
package tasks;

import core.Functions;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

public class CheckNumberChangeListener implements ChangeListener<String>{
    TextField textField;
    int numOfBits;
    
    public CheckNumberChangeListener(TextField textField, int numOfBits){
        this.textField = textField;
        this.numOfBits = numOfBits;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // An empty value keeps the previous colour, so clearing the field neither marks nor
        // unmarks it.
        if(!newValue.equals("")){
            try {
                Functions.parseNbitNumber(newValue, numOfBits);
                textField.setStyle("-fx-text-fill: black;");
            } catch (NumberFormatException e) {
                textField.setStyle("-fx-text-fill: red;");
            }
        }
    }
    
}
