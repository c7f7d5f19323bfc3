/*
 * The engine, GameCanvas, under the name the demo build's screens (DemoConfig) draw their text
 * through: every static member of the engine answers under this name too. Nothing else is added.
 */
public class Drawing extends GameCanvas {
}
