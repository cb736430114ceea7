package unnamed;

public interface SinkBase extends Sink {

}
