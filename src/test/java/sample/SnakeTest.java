/*
 * Drives the Snake game on a live JavaFX platform and checks its menu, game window, movement
 * rules, scoring, drawing and fruit placement. Window tests build stages and fire events on the
 * JavaFX thread through onFx, while rule tests build a Snake by writing its private fields
 * reflectively and call movement() directly from the test thread. Tests that start a real game
 * thread call stop() before they move the snake themselves, so only one caller changes the body at
 * a time. closeWindows hides every window after each test, and implicit exit is off so the
 * platform outlives that.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.image.PixelReader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on the real JavaFX platform (under xvfb-run where there is no display). The rule tests
 * drive Snake's own methods without setUp(), so no game thread runs beside them.
 */
public class SnakeTest {

    /** Where placeSnake() puts the snake at the start and after every death, head first. */
    private static final List<Point2D> FRESH_SNAKE = cells(2, 0, 1, 0, 0, 0);

    @BeforeClass
    public static void startPlatform() {
        // Without this, hiding the last window after a test would end the platform and make later
        // runLater calls do nothing.
        Platform.setImplicitExit(false);
        // Platform.startup may run only once per JVM, hence a class-level hook.
        Platform.startup(() -> { });
    }

    @After
    public void closeWindows() throws Exception {
        onFx(() -> {
            // Hiding a window removes it from getWindows, so the list is copied first to avoid
            // changing it while it is being iterated.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    public void menuShowsTheStartButton() throws Exception {
        Stage menu = openMenu();
        assertTrue(menu.isShowing());
        assertEquals("Snake Game", menu.getTitle());
        assertEquals(344, menu.getScene().getWidth(), 0);
        assertEquals(278, menu.getScene().getHeight(), 0);
        assertEquals("Start", startButton(menu).getText());
    }

    @Test
    public void startOpensAGameWindowWithAFreshSnake() throws Exception {
        Stage menu = openMenu();
        Stage game = onFx(() -> {
            startButton(menu).fire();
            // The game window is whichever window is not the menu.
            return (Stage) Window.getWindows().stream().filter(w -> w != menu).findFirst().get();
        });
        assertTrue(game.isShowing());
        assertEquals(901, game.getScene().getWidth(), 0);
        assertEquals(901, game.getScene().getHeight(), 0);
        Canvas canvas = (Canvas) ((BorderPane) game.getScene().getRoot()).getCenter();
        assertEquals(750, canvas.getWidth(), 0);
        assertEquals(790, canvas.getHeight(), 0);
        // The key handler is an inner object of the Snake, and its this$0 field holds that
        // enclosing Snake.
        Snake snake = (Snake) get(game.getScene().getOnKeyPressed(), "this$0");
        Thread loop = (Thread) get(snake, "beginGame");
        assertTrue(loop.isAlive());
        assertEquals(FRESH_SNAKE, onFx(() -> get(snake, "snake")));

        // Hiding the game window is expected to stop the loop thread within the two-second join.
        onFx(() -> { game.hide(); return null; });
        loop.join(2000);
        assertFalse("closing the window ends the game thread", loop.isAlive());
    }

    @Test
    public void arrowKeysTurnTheSnakeButNotBackOnItself() throws Exception {
        Controller controller = new Controller();
        Scene scene = onFx(() -> {
            controller.Btnstart(null);
            // No menu was opened here, so the game stage is the only window.
            return Window.getWindows().get(0).getScene();
        });
        // The game thread is stopped first so that only the explicit movement() calls move the
        // snake.
        Snake snake = stop(controller.snake);
        // From the fresh head (2,0), UP right after DOWN is a reversal and is expected to be
        // ignored, so the head moves down to (2,1); then LEFT after RIGHT is ignored in the same
        // way, and the head goes to (3,1).
        press(scene, KeyCode.DOWN);
        press(scene, KeyCode.UP);
        snake.movement();
        assertEquals(new Point2D(2, 1), head(snake));
        press(scene, KeyCode.RIGHT);
        press(scene, KeyCode.LEFT);
        snake.movement();
        assertEquals(new Point2D(3, 1), head(snake));
    }

    @Test
    public void eatingTheFruitScoresGrowsAndPlacesANewFruit() throws Exception {
        // The head at (2,0) moves right onto the fruit at (3,0), so the score goes to 10 and the
        // three cells grow to four.
        Snake snake = snake(Dir.RIGHT, 2, 0, 1, 0, 0, 0);
        set(snake, "fruit", new Point2D(3, 0));
        snake.movement();
        assertEquals(10, get(snake, "score"));
        LinkedList<?> body = (LinkedList<?>) get(snake, "snake");
        assertEquals(4, body.size());
        assertEquals(new Point2D(3, 0), body.peekFirst());
        Point2D fruit = (Point2D) get(snake, "fruit");
        assertFalse(body.contains(fruit));
        // The grid is 30 by 30 cells, numbered 0 to 29.
        assertTrue(fruit.getX() >= 0 && fruit.getX() < 30 && fruit.getY() >= 0 && fruit.getY() < 30);
    }

    @Test
    public void dyingKeepsTheHighScoreAndResetsTheSnake() throws Exception {
        // Moving up from row 0 leaves the grid, so the snake dies and the score of 30 becomes the
        // high score.
        Snake snake = snake(Dir.UP, 2, 0, 1, 0, 0, 0);
        set(snake, "score", 30);
        snake.movement();
        assertEquals(30, get(snake, "highScore"));
        assertEquals(0, get(snake, "score"));
        assertEquals(FRESH_SNAKE, get(snake, "snake"));

        set(snake, "score", 20);
        // A later death with the lower score of 20 must leave the high score at 30.
        snake.movement();
        assertEquals(30, get(snake, "highScore"));

        // The head at (1,1) moves down into (1,2), which is a body cell but not the tail at (0,2),
        // so it collides with itself.
        Snake curled = snake(Dir.DOWN, 1, 1, 2, 1, 2, 2, 1, 2, 0, 2);
        set(curled, "score", 40);
        curled.movement();
        assertEquals(40, get(curled, "highScore"));
        assertEquals(0, get(curled, "score"));
        assertEquals(FRESH_SNAKE, get(curled, "snake"));
    }

    @Test
    public void spaceClearsTheScoreOnly() throws Exception {
        Snake snake = snake(Dir.RIGHT, 2, 0, 1, 0, 0, 0);
        set(snake, "score", 50);
        Scene scene = onFx(() -> new Scene(new Group()));
        // Installs the key handler on a bare scene, so space can be tested without a game window.
        snake.moveSnakeOnKeyPress(scene, null, null);
        press(scene, KeyCode.SPACE);
        assertEquals(0, get(snake, "score"));
        assertEquals(FRESH_SNAKE, get(snake, "snake"));
        assertEquals(Dir.RIGHT, get(snake, "direction"));
    }

    @Test
    public void drawShowsTheSnakeAndTheScoresUnderTheGrid() throws Exception {
        Snake snake = new Snake();
        // setUp returns the game canvas; stop then halts its thread so draw() runs only here.
        Canvas canvas = onFx(snake::setUp);
        stop(snake);
        PixelReader pixels = onFx(() -> {
            snake.draw();
            return canvas.snapshot(null, null).getPixelReader();
        });
        // The canvas is 750 wide over 30 columns, giving 25-pixel cells, so (62,12) lies inside
        // cell (2,0), the head of the fresh snake.
        assertEquals(Color.DARKGREEN, pixels.getColor(62, 12));
        // The 40 pixel rows below the 750-pixel grid hold the score text (rows 750 to 766) and the
        // high score text (767 to 789).
        assertTrue("score line", orangePixels(pixels, 750, 767) > 20);
        assertTrue("high score line", orangePixels(pixels, 767, 790) > 20);
    }

    @Test
    public void theGameKeepsPausingPastAScoreOf600() throws Exception {
        Snake snake = snake(Dir.DOWN, 5, 5, 5, 4);
        set(snake, "score", 700);
        set(snake, "global", new Canvas(750, 790).getGraphicsContext2D());
        Thread loop = new Thread(snake);
        set(snake, "beginGame", loop);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The default handler prints an uncaught exception from the loop thread to System.err, so
        // any stack trace lands in this buffer.
        System.setErr(new PrintStream(printed, true));
        try {
            loop.start();
            Thread.sleep(50);
            stop(snake);
        } finally {
            // Restored in finally so later tests print to the real stream even if stop() throws.
            System.setErr(err);
        }
        // An empty buffer means the loop ran for 50 ms at a score of 700 without throwing.
        assertEquals("", printed.toString());
    }

    @Test
    public void upAndLeftMoveTheHeadOneCellAndTheTailLeaves() throws Exception {
        // The head at (5,5) moves up to (5,4) and the distant tail (10,10) is dropped, leaving two
        // cells.
        Snake up = snake(Dir.UP, 5, 5, 10, 10);
        up.movement();
        assertEquals(cells(5, 4, 5, 5), get(up, "snake"));
        Snake left = snake(Dir.LEFT, 5, 5, 10, 10);
        left.movement();
        assertEquals(cells(4, 5, 5, 5), get(left, "snake"));
    }

    @Test
    public void theHeadMayEnterTheCellTheTailLeaves() throws Exception {
        // In the square (1,1),(1,2),(2,2),(2,1), moving right puts the head on the tail's cell
        // (2,1), which it leaves on the same step, so there is no death and the score stays 10.
        Snake snake = snake(Dir.RIGHT, 1, 1, 1, 2, 2, 2, 2, 1);
        set(snake, "score", 10);
        snake.movement();
        assertEquals(cells(2, 1, 1, 1, 1, 2, 2, 2), get(snake, "snake"));
        assertEquals(10, get(snake, "score"));
    }

    @Test
    public void theLastColumnAndRowAreInsideAndBeyondThemIsAWall() throws Exception {
        // (28,29) moving right reaches (29,29), still inside; the next step, to (30,29), counts as
        // a wall and resets the snake.
        Snake right = snake(Dir.RIGHT, 28, 29, 27, 29);
        right.movement();
        assertEquals(new Point2D(29, 29), head(right));
        right.movement();
        assertEquals(FRESH_SNAKE, get(right, "snake"));

        Snake down = snake(Dir.DOWN, 29, 28, 29, 27);
        down.movement();
        assertEquals(new Point2D(29, 29), head(down));
        down.movement();
        assertEquals(FRESH_SNAKE, get(down, "snake"));
    }

    @Test
    public void theFruitFindsTheOnlyFreeCell() throws Exception {
        Snake snake = new Snake();
        LinkedList<Point2D> full = new LinkedList<>();
        // Fills 899 of the 900 cells, leaving only (17,23) free.
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 30; y++) {
                if (x != 17 || y != 23) {
                    full.add(new Point2D(x, y));
                }
            }
        }
        set(snake, "snake", full);
        snake.placeFruit();
        assertEquals(new Point2D(17, 23), get(snake, "fruit"));
    }

    private static Stage openMenu() throws Exception {
        // Stages must be built on the JavaFX thread.
        return onFx(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
    }

    private static Button startButton(Stage menu) {
        // lookup returns the first node in the menu's scene graph with the button style class.
        return (Button) menu.getScene().getRoot().lookup(".button");
    }

    /** A snake with the given cells, head first, the fruit far off in a corner. */
    private static Snake snake(Dir direction, int... xy) throws Exception {
        // Built without setUp, so no canvas, window or game thread exists and movement() runs only
        // on the test thread.
        Snake snake = new Snake();
        set(snake, "snake", new LinkedList<>(cells(xy)));
        set(snake, "fruit", new Point2D(29, 0));
        set(snake, "direction", direction);
        return snake;
    }

    private static int orangePixels(PixelReader pixels, int fromY, int toY) {
        int orange = 0;
        // Checks only the left 150 pixels, where the score text is expected to begin.
        for (int x = 0; x < 150; x++) {
            for (int y = fromY; y < toY; y++) {
                Color c = pixels.getColor(x, y);
                // Counts a pixel as orange when red is above 0.9 and blue is below 0.3.
                orange += c.getRed() > 0.9 && c.getBlue() < 0.3 ? 1 : 0;
            }
        }
        return orange;
    }

    /**
     * Reads the arguments as x,y pairs, so cells(2,0,1,0) gives (2,0),(1,0); an odd last value is
     * dropped.
     */
    private static List<Point2D> cells(int... xy) {
        Point2D[] points = new Point2D[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point2D(xy[2 * i], xy[2 * i + 1]);
        }
        // List.equals compares elements in order, so this fixed-size list can equal the snake's
        // LinkedList.
        return Arrays.asList(points);
    }

    private static Point2D head(Snake snake) throws Exception {
        return (Point2D) ((LinkedList<?>) get(snake, "snake")).peekFirst();
    }

    /** Ends the game thread and its last moves on the JavaFX thread, so that the test alone moves it. */
    private static Snake stop(Snake snake) throws Exception {
        // Clearing running lets the loop exit, and the join waits up to two seconds for it.
        snake.running = false;
        ((Thread) get(snake, "beginGame")).join(2000);
        // runLater jobs run in the order they were posted, so this empty job returns only after
        // any moves the loop queued earlier.
        onFx(() -> null);
        return snake;
    }

    private static void press(Scene scene, KeyCode code) throws Exception {
        onFx(() -> {
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            return null;
        });
    }

    /**
     * Runs the job on the JavaFX thread and waits up to 10 seconds; a timeout throws
     * TimeoutException, and an exception in the job comes back wrapped in ExecutionException.
     */
    private static <T> T onFx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Object target, String name) throws Exception {
        // Primitive fields come back boxed, so a score reads as an Integer.
        return field(target, name).get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }
}
