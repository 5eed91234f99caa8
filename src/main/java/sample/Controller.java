/*
 * Opens a new game window for each start press, placing a fresh Snake canvas in it and routing
 * that window's key presses to the snake.
 */
package sample;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class Controller {

    Snake snake;
    Stage rootStage;
    Scene rootScene;

    public void Btnstart(ActionEvent actionEvent) {
        snake    = new Snake();
        Stage playStage = new Stage();
        BorderPane b = new BorderPane();
        Scene scene = new Scene(b,901,901);
        // setUp already starts the game thread, before the window is shown.
        b.setCenter(snake.setUp());
        snake.moveSnakeOnKeyPress(scene,rootScene,rootStage);
        playStage.setScene(scene);
        // Closing the window ends its game thread.
        Snake game = snake;
        playStage.setOnHidden(e -> game.running = false);
        playStage.show();



    }



}
