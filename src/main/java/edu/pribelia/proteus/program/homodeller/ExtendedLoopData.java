/*
 * Holds a loop type and a sparse table of doubles keyed by the 25 two-letter FIELD pairs. getData
 * returns 0 for any field never set, so an unset field cannot be told apart from a stored zero.
 */
package edu.pribelia.proteus.program.homodeller;

import java.util.HashMap;
import java.util.Map;

class ExtendedLoopData {
  private String loopType;

  enum FIELD {
    aa, ac, an, ao, ab,
    ca, cc, cn, co, cb,
    na, nc, nn, no, nb,
    oa, oc, on, oo, ob,
    ba, bc, bn, bo, bb,
  }

  private Map<FIELD, Double> data = new HashMap<>();

  public String getLoopType() {
    return loopType;
  }

  public void setLoopType(String loopType) {
    this.loopType = loopType;
  }

  public void setData(FIELD field, double value) {
    data.put(field, value);
  }

  public Double getData(FIELD field) {
    Double value = data.get(field);
    return value != null ? value : 0;
  }
}
