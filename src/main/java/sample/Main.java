/*
 * Launches the JavaFX application and shows the start screen, whose layout is loaded from
 * sample.fxml beside this class, in a 344 by 278 window.
 */
package sample;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{
        Parent root = FXMLLoader.load(getClass().getResource("sample.fxml"));
        primaryStage.setTitle("Snake Game");
        primaryStage.setScene(new Scene(root, 344, 278));
        primaryStage.show();
    }


    public static void main(String[] args) {
        launch(args);
    }
}
