/*
 * The engine, GameCanvas, under the name the demo build's screens (DemoConfig) call it by: every
 * static member of the engine answers under this name too. Nothing else is added here.
 */
public class GameCore extends GameCanvas {
}
