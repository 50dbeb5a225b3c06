/*
 * Gets and sets the corpway flag passed to message build and write.
 */
package cn.com.telberio.b2bic.parse;

public interface ICorpway {
  public void setCorpway(boolean corpway);
  public boolean isCorpway();
}
