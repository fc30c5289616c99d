// Stand-in for the Taurus framework: a class holding @ActionKey handlers.
package com.taurus.core.routes;

public interface IController {
}
