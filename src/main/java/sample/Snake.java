/*
 * Runs one snake game on a canvas. setUp places the snake and fruit and starts a daemon thread
 * whose loop schedules a move and a redraw on the JavaFX thread each tick. The snake is a list of
 * grid cells, head first: each move drops the tail and pushes a new head, and eating pushes the
 * head an extra time so the snake grows. Key presses change the heading on the same JavaFX thread
 * that runs movement. A death stores the score, raises the high score if needed and resets the
 * snake.
 */
package sample;

import java.util.LinkedList;
import java.util.Random;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class Snake implements Runnable {

    /**
     * Grid cells, not pixels, with the head first: push adds at the front and peekLast is the
     * tail.
     */
    private LinkedList<Point2D> snake;

    private Point2D fruit;

    /**
     * Volatile because the game thread reads it to pace its loop while the JavaFX thread changes
     * it.
     */
    private volatile int score = 0;
    private int endScore;
    private int highScore;

    private Canvas canvas;

    private Thread beginGame;

    private GraphicsContext global;

    private Dir direction;

    /**
     * Set to false by Controller when the window is hidden, which ends the loop in run.
     */
    volatile boolean running = true;
    boolean lost = false;

    /**
     * Board size in pixels: 30 cells of 25 pixels each way, so 750 by 750.
     */
    private int WIDTH = Specs.GRID_WIDTH.getValue() * Specs.BOX_WIDTH.getValue();
    private int HEIGHT = Specs.GRID_HEIGHT.getValue() * Specs.BOX_HEIGHT.getValue();


    public Canvas setUp(){
        // The extra 40 pixels below the board hold the two score lines drawn at HEIGHT+15 and
        // HEIGHT+30.
        canvas = new Canvas(WIDTH,HEIGHT + 40);
        global = canvas.getGraphicsContext2D();
        direction = Dir.NO_DIRECTION;
        placeSnake();
        placeFruit();
        beginGame = new Thread(this);
        // Daemon, so this loop cannot keep the JVM running after the application exits.
        beginGame.setDaemon(true);
        beginGame.start();
        return canvas;
    }

    public void draw(){
        // The cleared area includes the score strip, so old score text does not pile up.
        global.clearRect(0, 0, WIDTH, HEIGHT + 40);
        createGrid(global);
        createSnake(global);
        createFruit(global);
        score(global);
    }

    public void createGrid(GraphicsContext gc){
        gc.rect(0, 0, WIDTH, HEIGHT);
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, WIDTH, HEIGHT);
        gc.setStroke(Color.BLACK);
        gc.strokeRect(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Draw the Snake
     * @param gc
     */
    public void createSnake(GraphicsContext gc){
        gc.setFill(Color.DARKGREEN);
        for(Point2D p : snake){
            // Cell (x, y) maps to pixel (x*25, y*25); the start head (2,0) fills 50..75 across and
            // 0..25 down.
            gc.fillRect(p.getX()*Specs.BOX_WIDTH.getValue(), p.getY()*Specs.BOX_HEIGHT.getValue(), Specs.BOX_WIDTH.getValue(), Specs.BOX_HEIGHT.getValue());
        }
    }

    public void placeSnake(){
        // Runs after every death, so the score restarts at zero while highScore is kept, and the
        // snake waits for an arrow key.
        snake = new LinkedList<>();
        score = 0;
        direction = Dir.NO_DIRECTION;
        snake.clear();
        // Three cells along the top row, head at (2,0) and tail at (0,0).
        snake.add(new Point2D(2,0));
        snake.add(new Point2D(1,0));
        snake.add(new Point2D(0,0));
    }

    public void createFruit(GraphicsContext gc){
        gc.setFill(Color.RED);
        gc.fillOval(fruit.getX()*Specs.BOX_WIDTH.getValue(), fruit.getY()*Specs.BOX_HEIGHT.getValue(), Specs.BOX_WIDTH.getValue(), Specs.BOX_HEIGHT.getValue());
        gc.setFill(Color.BLACK);
    }

    public void placeFruit(){
        Random r = new Random();
        int randomX = r.nextInt(Specs.GRID_WIDTH.getValue());
        int randomY = r.nextInt(Specs.GRID_HEIGHT.getValue());
        Point2D randomPoint = new Point2D(randomX,randomY);
        // Draws again until the cell lies off the body, so it needs at least one free cell to
        // return.
        while (snake.contains(randomPoint)){
            randomX = r.nextInt(Specs.GRID_WIDTH.getValue());
            randomY = r.nextInt(Specs.GRID_HEIGHT.getValue());
            randomPoint = new Point2D(randomX,randomY);
        }
        fruit = randomPoint;
    }

    /**
     * Thread to allow movement throughout grid
     */
    @Override
    public void run() {
        while (running){
            if(!lost){
                // Moves and draws on the JavaFX thread, beside the key handler; this thread keeps
                // the pace.
                Platform.runLater(() -> {
                    movement();
                    draw();
                });
                try{
                    // Speeds up with score: at 300 the pause is 50 ms, and from 594 on it stays at
                    // 1 ms.
                    Thread.currentThread().sleep(Math.max(1, 100 - score/6));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Movement functionality for snake
     */
    public void movement(){
        Point2D head = snake.peekFirst();
        Point2D currentSnakeHead = head;
        // With NO_DIRECTION no case matches and the head stays put; the body still contains it, so
        // boundaries counts a death and the start snake is reset each tick until an arrow key is
        // pressed.
        switch (direction){
            case UP:
                currentSnakeHead = new Point2D(head.getX(),head.getY()-1);
                break;
            case DOWN:
                currentSnakeHead = new Point2D(head.getX(), head.getY()+1);
                break;
            case LEFT:
                currentSnakeHead = new Point2D(head.getX()-1,head.getY());
                break;
            case RIGHT:
                currentSnakeHead = new Point2D(head.getX()+1,head.getY());
                break;
        }
        // The tail goes first, so the head may move into the cell the tail just left without
        // counting as a hit.
        snake.remove(snake.peekLast());
        boundaries(currentSnakeHead);
    }

    /**
     * Boundary checker
     * @param snakeHead
     */
    public void boundaries(Point2D snakeHead){
        // Fruit is checked before walls and body; eating pushes the head here and again below, so
        // a 3-cell snake drops to 2 and ends at 4.
        if (snakeHead.equals(fruit)) {
            score+= 10;
            snake.push(snakeHead);
            placeFruit();
        }else{
            // Valid columns are 0 to 29, so an x of -1 or 30 is a wall hit.
            if (snakeHead.getX() < 0 || snakeHead.getX() > Specs.GRID_WIDTH.getValue()-1){
                // A death records the score and resets the snake at once.
                endScore();
                placeSnake();
                return;
            }else if(snakeHead.getY() < 0 || snakeHead.getY() > Specs.GRID_HEIGHT.getValue()-1){
                endScore();
                placeSnake();
                return;
            }else if (snake.contains(snakeHead)){
                endScore();
                placeSnake();
                return;
            }
        }
        // Normal step: the new head goes to the front, restoring the length.
        snake.push(snakeHead);

    }

    /**
     * Move snake based in the direction of user input
     */
    public void moveSnakeOnKeyPress(Scene currentScene,Scene rootScene,Stage rootStage){
        currentScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                // A key that reverses the current heading is ignored so the head does not turn
                // back into its neck; from NO_DIRECTION any arrow is taken.
                switch (e.getCode()){
                    case UP:
                        if(direction != Dir.DOWN){
                            direction = Dir.UP;
                        }
                        break;
                    case RIGHT:
                        if (direction != Dir.LEFT){
                            direction = Dir.RIGHT;
                        }
                        break;
                    case DOWN:
                        if (direction != Dir.UP){
                            direction = Dir.DOWN;
                        }
                        break;
                    case LEFT:
                        if (direction != Dir.RIGHT){
                            direction = Dir.LEFT;
                        }
                        break;
                    case SPACE:
                        // Clears only the current score; highScore is left unchanged.
                        score = 0;
                        break;
                }
            }

        });
    }

    /**
     * Set end score and high score
     */
    public void endScore(){
        // endScore holds the last game's score, while highScore only ever rises.
        endScore = score;
        if(score > highScore){
            highScore = score;
        }
    }

    /**
     * Draw the current score and high score
     * @param gc
     */
    public void score(GraphicsContext gc){
        gc.setStroke(Color.ORANGE);
        // The last argument caps the text width at the board width.
        gc.strokeText("Score: " + score,0,HEIGHT+15,WIDTH);
        gc.strokeText("High Score: " + highScore,0,HEIGHT+30,WIDTH);
    }





}
