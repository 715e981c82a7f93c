/*
 * Wraps one logger error type as a marker source: its hex value is the code, its abbreviation the
 * title and its name the description. Severity and group come from MarkerSeverity and MarkerGroup,
 * which give every error ERROR and USER. As a result, two error sources always tie on severity and
 * group and are ordered at the end of compareTo.
 */
package com.jalrivio.ruskin.data.model.marker;

import com.jalrivio.ruskin.data.logger2.L2Error;

import java.util.Objects;

public class ErrorMarkerSource implements MarkerSource {
    private final L2Error errorType;

    public ErrorMarkerSource(L2Error errorType) {
        this.errorType = errorType;
    }

    @Override
    public int compareTo(MarkerSource o) {
        if (this.equals(o)){
            return 0;
        }
        // Ordering follows enum declaration order: an ERROR source (ordinal 0) against a WARNING
        // one (ordinal 1) gives -1, so errors sort first.
        int v = getSeverity().ordinal() - o.getSeverity().ordinal();
        if(v!=0){
            return v;
        }
        v = getGroup().ordinal() - o.getGroup().ordinal();
        if(v!=0){
            return v;
        }

        // Two error sources are told apart by hex code; against any other source type with
        // equal severity and group the class names decide the order.
        return (o instanceof ErrorMarkerSource)?errorType.getHexValue() - ((ErrorMarkerSource)o).errorType.getHexValue() : getClass().getName().compareTo(o.getClass().getName());
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) return true;
        // Only another ErrorMarkerSource with an equal error type can be equal, which matches the
        // single field hashed by hashCode.
        if (obj == null || getClass() != obj.getClass()) return false;
        ErrorMarkerSource other = (ErrorMarkerSource) obj;
        return Objects.equals(errorType, other.errorType);
    }

    @Override
    public int getCode(){
        return errorType.getHexValue();
    }

    @Override
    public String getDescription(){
        return errorType.getName();
    }

    @Override
    public MarkerGroup getGroup(){
        return MarkerGroup.getGroup(errorType);
    }

    @Override
    public MarkerSeverity getSeverity(){
        return MarkerSeverity.getSeverity(errorType);
    }

    @Override
    public String getTitle(){
        return errorType.getAbbreviation();
    }

    @Override
    public int hashCode(){
       return Objects.hash(errorType);
    }
}
