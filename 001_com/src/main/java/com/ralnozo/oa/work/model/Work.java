/*
 * Concrete work item with no members of its own; everything comes from Basework.
 */
package com.ralnozo.oa.work.model;

public class Work extends Basework {

}
