/*
 * Keeps a duplicate-free list of update listeners and calls update on each in registration order.
 */
package com.syvorio.wowreader.bookonline.observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdateObservable {
 private List observers = new ArrayList();   
 
 public void addObserver(UpdateListener o) {
     if (observers.indexOf(o)<0) {
        observers.add(o);
     }
 }
 public void removeObserver(UpdateListener o) {
     if (observers.indexOf(o)>=0) {
         observers.remove(o);
     }
 }
 
 /**
  * Walks the list with an iterator, so adding or removing listeners inside update throws
  * ConcurrentModificationException.
  */
 public void notifyObservers() {
     Iterator iter = observers.iterator();
     
     while (iter.hasNext()) {
         UpdateListener l = (UpdateListener)iter.next();
         l.update();
     }
 }
}
