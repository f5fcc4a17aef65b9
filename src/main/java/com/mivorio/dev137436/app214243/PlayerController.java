package com.mivorio.dev137436.app214243;

/**
 * The controller a PanelPresenter may hold; nothing calls it yet.
 */
public class PlayerController {
}
