/**
 * A doubly linked list node carrying word and cache fields; seq counts from 0 at the head and
 * getLast follows next links to the tail.
 */
public class Vect {
  public String word;
  public String cacheWord;
  public String cacheYomi;
  public int    cachePosition;
  public int    seq;
  public Vect   next;
  public Vect   prev;
  public Vect(Vect vPre){
    next = null;
    prev = vPre;
    seq  = prev.seq + 1;
  }
  public Vect() {
    prev = null;
    next = null;
    seq  = 0;
  }
  public Vect getLast() {
    Vect vWork = this;
    while(null != vWork.next){
      vWork = vWork.next;
    }
    return vWork;
  }
}
